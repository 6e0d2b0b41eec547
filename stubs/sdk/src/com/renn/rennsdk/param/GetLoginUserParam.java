// Stand-in for the Renren SDK's GetLoginUserParam: asks for the logged-in user.
package com.renn.rennsdk.param;

public class GetLoginUserParam {
}
