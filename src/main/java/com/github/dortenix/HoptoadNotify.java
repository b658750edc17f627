package com.github.dortenix;

/**
 * Sends a notice to an error reporting service.
 */
public interface HoptoadNotify {
    /**
     * The interface does not define what the returned int means.
     */
    int notify(HoptoadNotice notice);
	
}
