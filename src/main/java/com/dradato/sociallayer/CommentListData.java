/*
 * Holds one comment for display: its id, text, author name, creation date, like and reply counts,
 * sub-comments, context key and name, profile image URL, parent instance id and author flag. The
 * full constructor fills all of these through setters and direct assignments. The no-argument
 * constructor leaves the strings null, the counts at 0 and the sub-comment list empty.
 * BookmarkTitle and the single SubComment are set only through their setters.
 */
package com.dradato.sociallayer;

import java.util.ArrayList;

public class CommentListData {
	private String Commentid;
	private String CommentText;
	private String BookmarkTitle;
	private String DisplayName;
	private String CreatedDate;
	private int LikeCount = 0;
	private int CommentCount = 0;
	/**
	 * A single sub-comment kept apart from the list; neither constructor sets it.
	 */
	private SubComment SubComment;
	/**
	 * Starts as an empty list, but the full constructor replaces it with the caller's list, which
	 * may be null.
	 */
	private ArrayList<SubComment> SubComments = new ArrayList<SubComment>();
	private String contextKey;
	private String contextName;
	private String profileImageUrl;
	private String instanceParentId;
	private boolean isAuthorValue;

	public boolean isAuthorValue() {
		return isAuthorValue;
	}


	public void setAuthorValue(boolean authorValue) {
		isAuthorValue = authorValue;
	}

	public CommentListData(String cId, String cText, String displayName, String createdDate, int likeCount,
						   int commentCount, ArrayList<SubComment> subComments, String contextKey, String contextName,
						   String profilePic, String instanceParentId, boolean authorValue) {
		super();
		setCommentid(cId);
		setCommentText(cText);
		setDisplayName(displayName);
		setCreatedDate(createdDate);
		setLikeCount(likeCount);
		setCommentCount(commentCount);
		this.Commentid = cId;
		// Keeps the caller's list reference, not a copy, so later changes the caller makes to that
		// list show here.
		SubComments = subComments;
		this.contextKey = contextKey;
		this.contextName = contextName;

		// The profilePic argument is stored here and read back through getProfileImageUrl.
		this.profileImageUrl = profilePic;
		this.instanceParentId = instanceParentId;
		this.isAuthorValue = authorValue;
	}

	public CommentListData() {
		super();
	}

	public void setCommentid(String commentid) {
		this.Commentid = commentid;
	}

	public String getCommentid() {
		return this.Commentid;
	}

	public void setCommentText(String commentText) {
		this.CommentText = commentText;
	}

	public String getInstanceParentId() {
		return instanceParentId;
	}

	public void setInstanceParentId(String instanceParentId) {
		this.instanceParentId = instanceParentId;
	}

	public String getCommentText() {
		return this.CommentText;
	}

	public void setBookmarkTitle(String bookmarkTitle) {
		this.BookmarkTitle = bookmarkTitle;
	}

	public String getBookmarkTitle() {
		return this.BookmarkTitle;
	}

	public void setDisplayName(String displayName) {
		this.DisplayName = displayName;
	}

	public String getDisplayName() {
		return this.DisplayName;
	}

	public void setCreatedDate(String date) {
		this.CreatedDate = date;
	}

	public String getCreatedDate() {
		return this.CreatedDate;
	}

	public void setLikeCount(int likeCount) {
		this.LikeCount = likeCount;
	}

	public int getLikeCount() {
		return this.LikeCount;
	}

	public void setCommentCount(int commentCount) {
		this.CommentCount = commentCount;
	}

	public int getCommentCount() {
		return this.CommentCount;
	}

	public void setSubComment(SubComment subComment) {
		this.SubComment = subComment;
	}

	public SubComment getSubComment() {
		return this.SubComment;
	}

	public String getContextKey() {
		return contextKey;
	}

	public String getContextName() {
		return contextName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}
}
