package com.belrinex.BioRes.utils;

import org.json.JSONStringer;

public class JSONBuilder extends JSONStringer {
}
