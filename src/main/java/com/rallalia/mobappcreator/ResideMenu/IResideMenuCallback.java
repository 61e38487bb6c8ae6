package com.rallalia.mobappcreator.ResideMenu;

/**
 * Told by the side and reside menus which menu row was tapped; itemId is the section position.
 */
public interface IResideMenuCallback {

	void onSideNavigationItemClick(int itemId);
}
