package com.misarel.AndroidClover.share;

/**
 * Results of the DisplayUtil dialogs, called on the GL thread. The game builds it as a proxy, so it
 * stays an interface.
 */
public interface IDialogCallback {
    void onButton1Click();

    void onButton2Click();

    void onCancel();

    /**
     * The edited text of the input dialog, handed over just before onButton1Click.
     */
    void onTextInput(String text);
}
