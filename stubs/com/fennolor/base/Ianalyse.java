// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available.
package com.fennolor.base;

public interface Ianalyse {
    void analyse() throws Exception;
}
