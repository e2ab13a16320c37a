/*
 * Lists the data-collection endpoints as one REST URL per region or test node, read through
 * getDcUrl. Both QA nodes use plain HTTP.
 */
package com.misarel.gsp.android.dc.model;

public enum DcServerNode {
    CN("https://logdc.studio-cn.example/restapi.php"),

    TW("https://twdclog.studio-intl.example/restapi.php"),

    QA1("http://da.studio-com.example/restapi.php"),
    QA2("http://dctest.studio-cn.example/restapi.php"),

    NA("https://nadclog.studio-intl.example/restapi.php");

    private String dcUrl;

    DcServerNode(String dcUrl) {
        this.dcUrl = dcUrl;
    }

    public String getDcUrl() {
        return dcUrl;
    }
}
