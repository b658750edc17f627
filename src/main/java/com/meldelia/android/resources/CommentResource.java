package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Comment;

import java.util.ArrayList;

import org.apache.commons.lang.NotImplementedException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Comment Resource.
 */
public final class CommentResource extends BaseResource<Comment> {

    /**
     * Resource name that is used in API params.
     */
    public static final String RESOURCE_NAME = "comment";

    /**
     * Top level endpoint for this resource.
     */
    private static final String RESOURCE_PATH = "comments";

    /**
     * Constructs a new instance using the given connection.
     *
     * @param connection connection to use.
     */
    public CommentResource(final ApiConnection connection) {
        super(connection);
    }

    /**
     * Constructs a new instance using a default connection for the context.
     *
     * @param context context used to create the connection.
     */
    public CommentResource(final Context context) {
        super(context);
    }

    /**
     * POST a new comment on a visit.
     *
     * @param visitId ID of the visit on which to comment.
     *
     * @param content Actual comment content.
     *
     * @return Comment object created.
     */
    public Comment create(final long visitId, final String content) {
        final ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // A null content is skipped, and the POST then goes out with no parameters. Otherwise it
        // is sent as "comment[content]".
        addNestedParamToList(params,
                             Comment.CONTENT,
                             content);

        // For visitId 12 this posts to "visits/12/comments". The reply must wrap the comment under
        // "comment".
        return post(String.format("visits/%d/%s",
                                  visitId,
                                  CommentResource.RESOURCE_PATH),
                    params);
    }

    /**
     * @return {@link com.meldelia.android.models.Comment}.
     */
    @Override
    protected Comment build() {
        return new Comment();
    }

    /**
     * Not supported; always throws.
     *
     * @param unused ID of the comment to get
     * @param unusedPaths all remaining parameters.
     * @return nothing.
     */
    @Override
    protected String getElementPath(final long unused, final long... unusedPaths) {
        // No single-comment path exists, so findById on this resource always throws.
        throw new NotImplementedException();
    }

    /**
     * @return the resource name.
     */
    @Override
    protected String getResourceName() {
        return CommentResource.RESOURCE_NAME;
    }
}
