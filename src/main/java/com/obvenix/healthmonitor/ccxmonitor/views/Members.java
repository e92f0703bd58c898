/*
 * Turns a list of member ids into photo request URLs, either at run time or from fixed tables.
 * getMembersPhotoURLs reads the protocol, port and path from the app's string resources through
 * the activity context held by the CcxGlobals singleton. It joins them into one base address and
 * then adds a userid and size query for each id, keeping the input order. The two static arrays
 * hold prebuilt addresses for one set of ids at two sizes, matched index for index. The method
 * depends on CcxGlobals already holding a fragment activity context when it is called.
 */
package com.obvenix.healthmonitor.ccxmonitor.views;

import android.content.res.Resources;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;

public class Members {


    /**
     * Returns an array the same length as membersList, where element i is the photo URL for
     * membersList[i]. An empty list gives an empty array and the loop never runs. A null list
     * throws when its length is read.
     */
    public static String[] getMembersPhotoURLs(String[] membersList) {

        // Resources come from the activity stored in the CcxGlobals singleton, so this call must
        // come after that context has been set.
        Resources resHelper = CcxGlobals.getInstance().getFragmentActivityContext().getResources();
        // The output is sized from the input up front, so every id gets exactly one slot and none
        // can be skipped.
        String[] ret = new String[membersList.length];


        // The base address is built once, outside the loop, so every id in this call shares the
        // same prefix.
        String serviceUrl =   String.format("");
        // The prefix is built in this order: protocol, "://", the host, an optional colon and
        // port, a slash, the path followed by a slash, then the page name. For example, port 8001
        // and path "app" add ":8001/" and "app/" before GetUserPhoto.htm. Changing the port or
        // path resource changes every URL this method returns.
        serviceUrl = serviceUrl + resHelper.getString(R.string.ServiceProtocol) + "://"
                + "192.168.1.43"
                + ((resHelper.getString(R.string.ServicePort) == null) ? "" : ":" + resHelper.getString(R.string.ServicePort)) + "/"
                + ((resHelper.getString(R.string.ServicePath)+ "/" == null) ? "" : resHelper.getString(R.string.ServicePath)+ "/")
                + "GetUserPhoto.htm";
        // Writes the assembled prefix to standard output once per call, not once per id.
        System.out.println("Service URL : " + serviceUrl);

        // Walks the ids in index order, so the caller can match ret[i] back to membersList[i].
        for(int imgCount = 0;  imgCount < membersList.length; imgCount++) {
            // Each id is inserted unchanged after "?userid=", and the size is always M. For
            // example, the id "A1" becomes the prefix plus "?userid=A1&size=M".
            ret[imgCount] = serviceUrl +"?userid="+membersList[imgCount]+"&size=M";

        }

        // The returned array is freshly allocated on every call, so callers do not share it with
        // each other.
        return ret;
    }


    /**
     * Fixed table of 32 photo addresses with size S, one per member id. It is built without the
     * resources, so editing the protocol, port or path resources leaves it unchanged.
     */
    public static final String[] imageUrls = {

            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5466&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5474&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5482&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5490&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5508&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5516&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5524&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5532&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5540&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5557&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5565&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5573&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5581&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5599&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5607&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5615&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5623&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5631&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5649&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5656&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5664&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5672&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5680&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5691&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5698&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5706&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5714&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5722&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5730&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5748&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5755&size=S",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5961&size=S"

    };

    /**
     * Holds the same 32 ids in the same order as imageUrls, but with size M, so index i in both
     * arrays names the same user. When editing, keep the two tables in step.
     */
    public static final String[] imageThumbUrls = {
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5466&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5474&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5482&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5490&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5508&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5516&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5524&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5532&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5540&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5557&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5565&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5573&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5581&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5599&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5607&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5615&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5623&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5631&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5649&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5656&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5664&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5672&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5680&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5691&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5698&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5706&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5714&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5722&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5730&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5748&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5755&size=M",
            "http://192.168.1.43:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5961&size=M"

    };

}
