/*
 * Holds one parsed result set; assets starts empty, and totalRecords stays 0 when nothing assigns
 * it.
 */
package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * Parsed web service response: the assets and, when the response has a meta block, the total
 * number of records on the server.
 *
 * @param <T> Asset class of the response.
 */
public class ResponseData<T> {
    public ArrayList<T> assets = new ArrayList<>();
    public int totalRecords;

    public ResponseData() { }
}
