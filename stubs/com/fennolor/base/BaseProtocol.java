// Stand-in for the PC-300 SDK (com.fennolor.base), which is not available: frame checking.
package com.fennolor.base;

import java.util.List;

public interface BaseProtocol {
    /** The number of complete, valid frames now at the head of data. */
    int checkIntactCnt(List<Byte> data);
}
