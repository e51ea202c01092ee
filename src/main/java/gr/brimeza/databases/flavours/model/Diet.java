/*
 * Holds one diet's id, name and description, plus whether the user follows it and whether it was
 * accepted; only those two flags can change after construction, through their setters.
 */
package gr.brimeza.databases.flavours.model;

/**
 * A diet in the diets list, with whether the user follows it and whether a moderator accepted it.
 */
public class Diet {
    private int id;
    private String name;
    private String description;
    /**
     * Changeable through setFollowedByUser, so a shown diet can be flipped in place without
     * building a new object.
     */
    private boolean followedByUser;
    /**
     * Changeable through setAccepted; id, name and description have no setters.
     */
    private boolean isAccepted;


    public Diet(int id, String name, String description, boolean followedByUser, boolean isAccepted) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.followedByUser = followedByUser;
        this.isAccepted = isAccepted;
    }


    public int getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }


    public boolean isFollowedByUser() {
        return followedByUser;
    }


    public void setFollowedByUser(boolean followedByUser) {
        this.followedByUser = followedByUser;
    }


    public boolean isAccepted() {
        return isAccepted;
    }


    public void setAccepted(boolean isAccepted) {
        this.isAccepted = isAccepted;
    }
}
