package com.oplus.athena.systemservice.action.prockill;

import java.util.ArrayList;

/**
 * nextAppList is written from the event callback and may be replaced by null or an empty list.
 */
public class AppPredictManager {

    ArrayList<String> nextAppList;
}
