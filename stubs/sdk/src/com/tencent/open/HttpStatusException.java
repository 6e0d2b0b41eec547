// Stand-in for the Tencent open SDK's HttpStatusException.
package com.tencent.open;

public class HttpStatusException extends Exception {
}
