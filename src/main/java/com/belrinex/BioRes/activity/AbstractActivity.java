package com.belrinex.BioRes.activity;

/**
 * Base of the screens that need no server requests themselves.
 */
public abstract class AbstractActivity extends BaseActivity
{
}
