/*
 * Callback that receives a descriptor and returns a boolean.
 */
package xyz.privotra.dexcore;

public interface Protector {
    boolean protect(long fd);
}
