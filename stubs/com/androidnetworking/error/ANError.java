/* Stand-in for Fast Android Networking's request error. */
package com.androidnetworking.error;

public class ANError extends Exception {

    /**
     * Only a cause here; the library's ANError also carries an HTTP code and body.
     */
    public ANError(Throwable cause) {
        super(cause);
    }
}
