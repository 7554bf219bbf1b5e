/*
 * Applies the loader's messages to the fragment's WebView and activity, switching on the code in
 * arg1. Code 0 loads an empty page whose CSS takes font size, wrapping, line-number visibility and
 * colors from navigationState, with one placeholder span. Each code 1 fills the span numbered by
 * spanId through JavaScript and advances spanId. Code 6 aligns the number column once loading
 * ends. Codes 2 to 5 pass progress, errors, the end of loading and the title to the activity.
 */
package com.prisanex.codeviewer;

import android.os.Handler;
import android.os.Message;

class ViewMessageHandler implements Handler.Callback {
    final CodeViewerFragment owner;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case 0:
                // Init WebView
                if (owner.webView == null) break;
                owner.webView.loadDataWithBaseURL(null,
                        "<html><head><style type=\"text/css\">"
                                + "body{margin-left:0px}"
                                + "table{font-size:" + owner.activity.navigationState.fontSize + "%}"
                                + "tr{vertical-align:top}"
                                + ".a,.b{font-size:80%;display:inline-block}"
                                + ".c{word-break:break-word;white-space:"
                                + (owner.activity.navigationState.wordWrap ? "pre-wrap" : "pre")
                                + "}"
                                + ".comment{color:" + ViewHelper.colorToHex(owner.activity.navigationState.colors[1]) + "}"
                                + ".string{color:"  + ViewHelper.colorToHex(owner.activity.navigationState.colors[2]) + "}"
                                + ".number{color:"  + ViewHelper.colorToHex(owner.activity.navigationState.colors[3]) + "}"
                                + ".keyword{color:" + ViewHelper.colorToHex(owner.activity.navigationState.colors[4]) + "}"
                                + ".pragma{color:"  + ViewHelper.colorToHex(owner.activity.navigationState.colors[5]) + "}"
                                + ".lines{color:" + ViewHelper.colorToHex(owner.activity.navigationState.colors[6]) + ";border-right:1px solid " + ViewHelper.colorToHex(owner.activity.navigationState.colors[6]) + ";display:" + (owner.activity.navigationState.lineNumbers ? "inline-block" : "none") +"}"
                                + "</style></head><body text=\"" + ViewHelper.colorToHex(owner.activity.navigationState.colors[0]) + "\">"
                                + "<span id=\"aa" + owner.spanId + "\"></span></body></html>",
                        "text/html", "UTF-8", null);
                break;
            case 1:
                // Append some text
                if (owner.webView == null) break;
                // The span aa plus spanId gets what aa.aa() returns, then aa.ab() is called;
                // spanId moves on, so the next chunk targets the next id.
                owner.webView.loadUrl("javascript:(function() { document.getElementById(\"aa" + owner.spanId + "\").innerHTML=aa.aa(); aa.ab(); })()");
                ++owner.spanId;
                break;
            case 2:
                // Show progress
                owner.activity.showProgress(msg.arg2, owner.thread);
                break;
            case 3:
                // Show error
                if (owner.thread == null) break;
                // The thread is checked because code 4 clears it; the loader sends 3 before 4, so
                // the error is still readable here.
                owner.activity.showError(owner.thread.error, "Can't load file");
                break;
            case 4:
                // Hide progress
                owner.activity.dismissProgress();
                // After this, a late code 3 finds no thread and shows nothing.
                owner.thread = null;
                break;
            case 5:
                // Set title
                owner.activity.setTitleText(owner.title, false);
                break;
            case 6:
                // Finish
                if (owner.webView == null) break;
                new Handler().postDelayed(new HideActionBarTask(owner), 750L);
                if (owner.activity.navigationState.lineNumbers) {
                    // The first row of each chunk uses class b and the other rows use class a.
                    // This measures the last a number, which has the most digits, and gives every
                    // b that width so the number columns of all chunks line up.
                    owner.webView.loadUrl("javascript:" +
                            "(function() {" +
                                " var all=document.getElementsByClassName(\"a\");" +
                                " var l=all[all.length-1];" +
                                " l.style.display=\"inline\";" +
                                " var w=l.offsetWidth;" +
                                " all=document.getElementsByClassName(\"b\");" +
                                " for (var i=0; i<all.length; i++) {" +
                                    " all[i].style.width=w+\"px\";" +
                                " }" +
                            "})()"
                    );
                }
                break;
        }
        // Returning true tells Handler that the message is fully handled.
        return true;
    }

    ViewMessageHandler(CodeViewerFragment owner) {
        this.owner = owner;
    }
}
