// Package dexcore is the VPN app's core, bound to Java by gobind.
package dexcore

import (
	"encoding/json"
	"errors"
	"io"
	"log"
	"net"
	"net/http"
	neturl "net/url"
	"os"
	"path/filepath"
	"runtime"
	"slices"
	"strconv"
	"sync"
	"sync/atomic"
	"syscall"
	"time"

	"xyz.privotra/dexcore/stubs/engine"
)

const TunTag = "tun-in"

type Protector interface {
	Protect(fd int64) bool
}

type Traffic struct{ Up, Down int64 }

type ProbeResult struct {
	OK                bool
	TTFBMs, Ms, Bytes int64
	Error             string
}

type bound struct {
	Type, Tag, Server string
	Port              int `json:"server_port"`
}

func (b bound) addr() string { return net.JoinHostPort(b.Server, strconv.Itoa(b.Port)) }

type conf struct {
	Log                 struct{ Output string }
	Inbounds, Outbounds []bound
}

var (
	mu        sync.Mutex
	assetDir  string
	logOut    string
	protector Protector
	running   atomic.Pointer[engine.Engine]
)

func SetAssetDir(dir string) { mu.Lock(); assetDir = dir; mu.Unlock() }

func SetProtector(p Protector) { mu.Lock(); protector = p; mu.Unlock() }

func Version() string { return "dexcore 1.0.0 (" + runtime.Version() + ")" }

// dialer asks the protector, if set, for each socket.
func dialer(timeout time.Duration) *net.Dialer {
	mu.Lock()
	p := protector
	mu.Unlock()
	return &net.Dialer{Timeout: timeout, Control: func(_, _ string, c syscall.RawConn) error {
		ok := true
		err := c.Control(func(fd uintptr) { ok = p == nil || p.Protect(int64(fd)) })
		if !ok {
			return errors.New("protect refused")
		}
		return err
	}}
}

func PingTCP(host string, port, timeoutMs int64) *ProbeResult {
	if host == "" {
		return &ProbeResult{Error: "empty host"}
	}
	t := time.Now()
	c, err := dialer(time.Duration(timeoutMs)*time.Millisecond).Dial("tcp", net.JoinHostPort(host, strconv.FormatInt(port, 10)))
	if err != nil {
		return &ProbeResult{Error: err.Error()}
	}
	c.Close()
	return &ProbeResult{OK: true, Ms: time.Since(t).Milliseconds()}
}

// logf logs to log.output in the asset folder, or to stderr.
func logf(format string, a ...any) {
	mu.Lock()
	path := filepath.Join(assetDir, logOut) // a folder when logOut is ""
	mu.Unlock()
	w := io.Writer(os.Stderr)
	if f, err := os.OpenFile(path, os.O_APPEND|os.O_CREATE|os.O_WRONLY, 0o644); err == nil {
		defer f.Close()
		w = f
	}
	log.New(w, "dexcore: ", log.LstdFlags).Printf(format, a...)
}

func Start(config string, tunFd int64) {
	Stop()
	var c conf
	err := json.Unmarshal([]byte(config), &c)
	mu.Lock()
	logOut = c.Log.Output
	mu.Unlock()
	if err == nil {
		err = start(c, tunFd)
	}
	if err != nil {
		logf("start failed: %v", err)
	}
}

func start(c conf, tunFd int64) error {
	if !slices.ContainsFunc(c.Inbounds, func(b bound) bool { return b.Tag == TunTag }) {
		return errors.New("no inbound tagged " + TunTag)
	}
	i := slices.IndexFunc(c.Outbounds, func(b bound) bool { return b.Server != "" })
	if i < 0 {
		return errors.New("no outbound with a server")
	}
	fd, err := syscall.Dup(int(tunFd))
	if err != nil {
		return err
	}
	syscall.SetNonblock(fd, true)
	tun := os.NewFile(uintptr(fd), "tun")
	e, err := engine.Start(tun, dialer(0), c.Outbounds[i].addr())
	if err != nil {
		tun.Close()
		return err
	}
	running.Store(e)
	logf("tunnel started")
	return nil
}

func Stop() {
	if e := running.Swap(nil); e != nil {
		e.Close()
		logf("tunnel stopped: up %d, down %d bytes", e.Up.Load(), e.Down.Load())
	}
}

func Stats() *Traffic {
	if e := running.Load(); e != nil {
		return &Traffic{e.Up.Load(), e.Down.Load()}
	}
	return &Traffic{}
}

func Probe(config, tag, url string, timeoutMs, maxBytes int64) *ProbeResult {
	r, t := &ProbeResult{}, time.Now()
	err := func() error {
		var c conf
		if err := json.Unmarshal([]byte(config), &c); err != nil {
			return err
		}
		i := slices.IndexFunc(c.Outbounds, func(b bound) bool { return b.Tag == tag })
		if i < 0 {
			return errors.New("no outbound tagged " + tag)
		}
		tr := &http.Transport{DialContext: dialer(0).DialContext, DisableKeepAlives: true}
		if o := c.Outbounds[i]; o.Type != "direct" {
			tr.Proxy = http.ProxyURL(&neturl.URL{Scheme: o.Type, Host: o.addr()})
		}
		resp, err := (&http.Client{Transport: tr, Timeout: time.Duration(timeoutMs) * time.Millisecond}).Get(url)
		if err != nil {
			return err
		}
		defer resp.Body.Close()
		r.TTFBMs = time.Since(t).Milliseconds()
		r.Bytes, err = io.Copy(io.Discard, io.LimitReader(resp.Body, maxBytes))
		if err == nil && resp.StatusCode >= 400 {
			err = errors.New(resp.Status)
		}
		return err
	}()
	r.OK, r.Ms = err == nil, time.Since(t).Milliseconds()
	if err != nil {
		r.Error = err.Error()
	}
	return r
}
