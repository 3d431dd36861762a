/*
 * Stand-in for FaceTec's ZoomSDK (com.facetec.zoom.sdk), which no registry here serves: only the members the SDK calls.
 */
package com.facetec.zoom.sdk;

public enum ZoomAuditTrailType {
    HEIGHT_640
}
