package com.elvevik.fenvolin.model;

import java.io.Serializable;

/**
 * 商品评论
 */
public class CommentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String commentContent;
    private String time;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
