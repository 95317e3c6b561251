/*
 * Data holder for one comment and its nested replies, where each reply is another SubComment, so a
 * thread forms a tree. Fields are package-private, so code in the package can read them directly
 * as well as through the getters and setters.
 */
package com.dradato.sociallayer;

import java.util.ArrayList;

public class SubComment {

    //SubComment Attributes
    String  Commentid ;
    String  CommentText ;
    String  DisplayName;
    String  CreatedDate;
    int     LikeCount;
    int     CommentCount;

    /**
     * The only constructor replaces this initial list with its argument, so the nested list is
     * whatever the caller passes, null included; no getter or setter exposes it.
     */
    ArrayList<SubComment> subComments = new ArrayList<SubComment>() ; //Nested Array List to hold the comment data.

    /**
     * Counts are stored as given, with no check that commentCount matches subComments.size().
     */
    public SubComment(String commentid, String commentText, String displayName, String createdDate, int likeCount, int commentCount, ArrayList<SubComment> subComments) {
        Commentid = commentid;
        CommentText = commentText;
        DisplayName = displayName;
        CreatedDate = createdDate;
        LikeCount = likeCount;
        CommentCount = commentCount;
        this.subComments = subComments;
    }

    public void setCommentid(String commentid) {
        Commentid = commentid;
    }

    public String getCommentid() {
        return Commentid;
    }

    public void setCommentText(String commentText) {
        CommentText = commentText;
    }

    public String getCommentText() {
        return CommentText;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setCreatedDate(String createdDate) {
        CreatedDate = createdDate;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }

    public void setLikeCount(int likeCount) {
        LikeCount = likeCount;
    }

    public int getLikeCount() {
        return LikeCount;
    }

    public void setCommentCount(int commentCount) {
        CommentCount = commentCount;
    }

    public int getCommentCount() {
        return CommentCount;
    }
}
