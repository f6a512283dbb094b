package com.belrinex.BioRes.activity;

/**
 * The test-creation screen. Nothing in the app starts it yet; PopupController renames its title
 * when the checklist dialog runs on it.
 */
public class CreateTestActivity extends BaseActivity
{
}
