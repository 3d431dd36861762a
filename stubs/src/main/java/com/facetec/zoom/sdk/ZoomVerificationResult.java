/*
 * Stand-in for FaceTec's ZoomSDK (com.facetec.zoom.sdk), which no registry here serves: only the members the SDK calls.
 */
package com.facetec.zoom.sdk;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The result of a verification: the session id and the face metrics (audit-trail images and facemap).
 */
public class ZoomVerificationResult implements Parcelable {

    public static class FaceMetrics {
        private final ArrayList<Bitmap> auditTrail;
        private final byte[] zoomFacemap;

        public FaceMetrics(ArrayList<Bitmap> auditTrail, byte[] zoomFacemap) {
            this.auditTrail = auditTrail;
            this.zoomFacemap = zoomFacemap;
        }

        public ArrayList<Bitmap> getAuditTrail() {
            return auditTrail;
        }

        public byte[] getZoomFacemap() {
            return zoomFacemap;
        }
    }

    private final String sessionId;
    private final FaceMetrics faceMetrics;

    public ZoomVerificationResult(String sessionId, FaceMetrics faceMetrics) {
        this.sessionId = sessionId;
        this.faceMetrics = faceMetrics;
    }

    private ZoomVerificationResult(Parcel in) {
        sessionId = in.readString();
        faceMetrics = in.readInt() == 0 ? null : new FaceMetrics(in.createTypedArrayList(Bitmap.CREATOR), in.createByteArray());
    }

    public String getSessionId() {
        return sessionId;
    }

    public FaceMetrics getFaceMetrics() {
        return faceMetrics;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeInt(faceMetrics == null ? 0 : 1);
        if (faceMetrics != null) {
            dest.writeTypedList(faceMetrics.auditTrail);
            dest.writeByteArray(faceMetrics.zoomFacemap);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ZoomVerificationResult> CREATOR = new Creator<ZoomVerificationResult>() {
        @Override
        public ZoomVerificationResult createFromParcel(Parcel in) {
            return new ZoomVerificationResult(in);
        }

        @Override
        public ZoomVerificationResult[] newArray(int size) {
            return new ZoomVerificationResult[size];
        }
    };
}
