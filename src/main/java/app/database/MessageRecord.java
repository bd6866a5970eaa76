/*
 * Holds one message row as MessageDao.getMessages fills it.
 */
package app.database;

import java.util.Date;

public class MessageRecord {
    public long id;
    public Date recvDate;
    public String content;
    public String title;
    public String linkText;
    public String url;
    public boolean unread;
}
