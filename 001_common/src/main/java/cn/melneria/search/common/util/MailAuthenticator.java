/*
 * Supplies one fixed user name and password to JavaMail, which calls getPasswordAuthentication on
 * this authenticator when a mail server asks for credentials.
 */
package cn.melneria.search.common.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class MailAuthenticator extends Authenticator {
    final public String mailUser;

    final public String mailPassWord;

    public MailAuthenticator(final String mailUser, final String mailPassWord) {
        this.mailUser = mailUser;
        this.mailPassWord = mailPassWord;

    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Each call builds a new object from the two final fields set once in the constructor.
        return new PasswordAuthentication(this.mailUser, this.mailPassWord);
    }
}
