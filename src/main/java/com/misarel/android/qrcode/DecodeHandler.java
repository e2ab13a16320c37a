/*
 * Runs on the looper of the thread that creates it and turns each DECODE message into a zbar scan;
 * the message carries the frame bytes, with width in arg1 and height in arg2. Results go back
 * through the manager's current handler, as DECODE_SUCCEEDED with the text or as DECODE_FAILED.
 * QUIT or a successful scan stops this looper.
 */
package com.misarel.android.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

final class DecodeHandler extends Handler {

	ImageScanner scanner;
	QRCodeManager mManager;
	static int index = 0;
	/**
	 * One scanner is created per handler and reused for every frame it decodes.
	 */
	DecodeHandler(QRCodeManager manager){
		mManager = manager;
		scanner = new ImageScanner();
		scanner.setConfig(0, 0, 1);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case QRCodeManager.QUIT:
			Looper.myLooper().quit();
			break;
		case QRCodeManager.DECODE:
			decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		Image barcode = new Image(width, height, "Y800");// Y800/GREY
		barcode.setData(data);
		int result = this.scanner.scanImage(barcode);
		if (result != 0) {
			Message message = null;
			// Only the first symbol is sent, because the break leaves the loop after it. The
			// looper then quits, so no further frames are decoded.
			for (Symbol sym : this.scanner.getResults()) {
				message = new Message();
				message.obj = sym.getData();
				message.what = QRCodeManager.DECODE_SUCCEEDED;
				if (mManager.getHandler() != null)
					//将二维码数据发送给QRManagerHandler
					mManager.getHandler().sendMessage(message);
				break;
			}
			//停止解码
			Looper.myLooper().quit();
		} else {//解码失败
			// When the manager's handler is null, as after quitSynchronously clears it, the result
			// is dropped.
			if (mManager.getHandler() != null)
				//发送解码失败（DECODE_FAILED）
				mManager.getHandler().sendEmptyMessage(QRCodeManager.DECODE_FAILED);
		}
		index++;
	}
}
