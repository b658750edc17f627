package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.models.Reward;

import java.util.ArrayList;

/**
 * Represents a user reward.
 * 
 */
public final class RewardResource extends BaseResource<Reward> {
    
    /**
     * Singular name returned by getResourceName. It differs from the plural path segment
     * "rewards".
     */
    public static final String RESOURCE_NAME = "reward";
    
    public static final String RESOURCE_PATH = "rewards";

    public RewardResource(Context context) {
    	super(context);
    }
    
    public RewardResource(ApiConnection connection) {
    	super(connection);
    }
    
    public Reward activateReward(final long rewardId) {
        // Activation is a PUT with no parameters to the element path plus "/activate", so reward
        // 42 gives "rewards/42/activate".
        return put(getActivatePath(rewardId), null);
    }
    
    /**
     * Retrieves the rewards for a given place.
     * 
     * @param placeId
     *            The place id to find rewards for.
     * 
     * @return An array list of rewards.
     */
    public ArrayList<Reward> findByPlaceId(final long placeId) {
        return getCollection(getPlaceCollectionPath(placeId));
    }

    /**
     * Retrieves the rewards available for the given user.
     * 
     * @param userId
     *            The id of the user to get rewards for.
     * 
     * @return A list of rewards available to the given user.
     */
    public ArrayList<Reward> findByUserId(final long userId) {
        return getCollection(getUsersCollectionPath(userId));
    }
    
    public Reward redeemReward(final long rewardId) {
        // Same shape as activation: reward 42 gives "rewards/42/redeem", sent with no parameters.
        return put(getRedeemPath(rewardId), null);
    }

    @Override
    protected Reward build() {
        return new Reward();
    }

    @Override
    protected String getElementPath(final long id, final long... parentIds) {
        // Rewards are addressed at the top level, so parentIds is ignored. Id 42 gives
        // "rewards/42".
        return String.format("%s/%d", RESOURCE_PATH, id);
    }
    
    /**
     * Returns the String required to query the Place resource.
     * 
     * @param parentId
     *            ID of the parent Place resource.
     * @return A String representing a Place resource query.
     */
    private static String getPlaceCollectionPath(final long parentId) {
        // Place id 7 gives "places/7/rewards".
        return String.format("%s/%d/%s", PlaceResource.RESOURCE_PATH,
                parentId, RESOURCE_PATH);
    }
    
    @Override
    protected String getResourceName() {
        return RESOURCE_NAME;
    }
    
    private String getActivatePath(final long rewardId) {
        return getElementPath(rewardId) + "/activate";
    }
    
    private String getRedeemPath(final long rewardId) {
        return getElementPath(rewardId) + "/redeem";
    }
    
    /**
     * Returns the String required to query the Users resource.
     * 
     * @param parentId
     *            ID of the parent User resource.
     * @return A String representing a User resource query.
     */
    private static String getUsersCollectionPath(final long parentId) {
        // Reuses UserResource.RESOURCE_PATH, so user id 7 gives "users/7/rewards", and the path
        // follows any change to that constant.
        return String.format("%s/%d/%s", UserResource.RESOURCE_PATH, parentId,
                RESOURCE_PATH);
    }
}
