package com.rallalia.mobappcreator.SideMenu;

/**
 * One side menu row: the section position as id, its text and its icon URL.
 */
public class SideNavigationItem
{
    // Icon value of a row without icon
    public static final String DEFAULT_ICON_VALUE = "";

    private int id;
    private String text;
    private String icon = DEFAULT_ICON_VALUE;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }
}
