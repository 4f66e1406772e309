package com.ralbelio.gameplus.upgrade;

/**
 * UpgradeUtility和EventSubmit的基类
 */
public class UtilityBase {
}
