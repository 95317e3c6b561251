/*
 * Lists the actions that may require sign-in, each with a numeric level that doShowFoceLogin
 * compares against PapyrusConst.FORCE_LOGIN_TYPE.
 */
package com.dradato.bookshelf;

public enum EnumForceLogin {

    STORE(10),
    DOWNLOAD(20),
    OPENTITLE(30),
    OPENLIBRARY(40),
    MBLURBCOMMENT(50),
    MBLURBLIKELOVE(60);

    private Integer loginType;

    EnumForceLogin(Integer loginType) {
        this.loginType = loginType;
    }

    public int getLoginType() {
        return loginType;
    }

}
