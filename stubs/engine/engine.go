// Package engine is a stand-in for the proxy engine behind dexcore.Start: it relays tun packets
// as UDP datagrams to a server, and datagrams back into the tun.
package engine

import (
	"io"
	"net"
	"os"
	"sync/atomic"
)

type Engine struct {
	Up, Down atomic.Int64 // bytes from and to the tun
	tun      *os.File
	conn     net.Conn
}

func Start(tun *os.File, d *net.Dialer, server string) (*Engine, error) {
	conn, err := d.Dial("udp", server)
	if err != nil {
		return nil, err
	}
	e := &Engine{tun: tun, conn: conn}
	go relay(conn, tun, &e.Up)
	go relay(tun, conn, &e.Down)
	return e, nil
}

func relay(dst io.Writer, src io.Reader, n *atomic.Int64) {
	b := make([]byte, 65535)
	for k, err := src.Read(b); err == nil; k, err = src.Read(b) {
		n.Add(int64(k))
		dst.Write(b[:k])
	}
}

func (e *Engine) Close() {
	e.conn.Close()
	e.tun.Close()
}
