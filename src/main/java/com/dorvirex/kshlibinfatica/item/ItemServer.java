package com.dorvirex.kshlibinfatica.item;

import com.google.gson.annotations.SerializedName;

/**
 * The ItemServer class represents a server item. It contains information
 * such as category ID, category name, type, and tokens.
 */
public class ItemServer {
    /**
     * Gson maps JSON keys by these SerializedName values, so renaming a field does not change the
     * expected key. Keys are case-sensitive: "CategoryId" is capitalised but "type" is lowercase.
     */
    @SerializedName(value = "CategoryId")
    private String CategoryId;

    @SerializedName(value = "CategoryName")
    private String CategoryName;

    /**
     * CategoryImageUrl has no getter or setter. It is filled only by the full constructor or by
     * Gson, and is read back only in toString.
     */
    @SerializedName(value = "CategoryImageUrl")
    private String CategoryImageUrl;

    @SerializedName(value = "type")
    private String type;

    @SerializedName(value = "Token1")
    private String Token1;

    @SerializedName(value = "Token2")
    private String Token2;

    /**
     * Returns the type of the server.
     *
     * @return the type of the server
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of the server.
     *
     * @param type the type of the server
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the category ID of the server.
     *
     * @return the category ID of the server
     */
    public String getCategoryId() {
        return CategoryId;
    }

    /**
     * Sets the category ID of the server.
     *
     * @param categoryId the category ID of the server
     */
    public void setCategoryId(String categoryId) {
        CategoryId = categoryId;
    }

    /**
     * Returns the category name of the server.
     *
     * @return the category name of the server
     */
    public String getCategoryName() {
        return CategoryName;
    }

    /**
     * Sets the category name of the server.
     *
     * @param categoryName the category name of the server
     */
    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }


    /**
     * Returns the first token of the server.
     *
     * @return the first token of the server
     */
    public String getToken1() {
        return Token1;
    }


    /**
     * Sets the first token of the server.
     *
     * @param token1 the first token of the server
     */
    public void setToken1(String token1) {
        Token1 = token1;
    }

    /**
     * Returns the second token of the server.
     *
     * @return the second token of the server
     */
    public String getToken2() {
        return Token2;
    }

    /**
     * Sets the second token of the server.
     *
     * @param token2 the second token of the server
     */
    public void setToken2(String token2) {
        Token2 = token2;
    }


    /**
     * Constructs a new empty ItemServer object.
     */
    public ItemServer() {
    }


    /**
     * Constructs a new ItemServer object with the specified category ID, category name, image URL, type, and tokens.
     *
     * @param CategoryId       the category ID of the server
     * @param CategoryName     the category name of the server
     * @param CategoryImageUrl the category image URL of the server
     * @param type             the type of the server
     * @param Token1           the first token of the server
     * @param Token2           the second token of the server
     */
    public ItemServer(String CategoryId, String CategoryName, String CategoryImageUrl, String type, String Token1,
                      String Token2) {
        // Arguments are stored as given with no null checks. Their order is id, name, image URL,
        // type, then the two tokens. All six are Strings, so swapping two of them still compiles.
        this.CategoryId = CategoryId;
        this.CategoryName = CategoryName;
        this.CategoryImageUrl = CategoryImageUrl;
        this.type = type;
        this.Token1 = Token1;
        this.Token2 = Token2;
    }

    @Override
    public String toString() {
        return "ItemServer{" +
                "CategoryId='" + CategoryId + '\'' +
                ", CategoryName='" + CategoryName + '\'' +
                ", CategoryImageUrl='" + CategoryImageUrl + '\'' +
                ", type='" + type + '\'' +
                ", Token1='" + Token1 + '\'' +
                ", Token2='" + Token2 + '\'' +
                '}';
    }
}
