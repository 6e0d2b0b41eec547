// Stand-in for the Sina Weibo SDK's WeiboDialogError (an error in the login dialog).
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
}
