/*
 * Keeps one process-wide registry of login, payment, share and social-platform helper objects,
 * each stored in its own DelegateKeeper. Login and share entries are looked up by numeric code
 * through AuthorizeType and ShareType, which build and cache one delegate per enum constant.
 * Payment delegates and platform helpers are built here by reflection from a class name the caller
 * passes in. The getters only return what an earlier register call stored, and give null for codes
 * never registered. The static helpers check the runtime and the CPU ABI, and registerPayment uses
 * the ABI check.
 */
package com.misarel.hellolua.aps;

import android.util.Log;

import com.misarel.android.SocialPlatformHelper;
import com.misarel.android.platform.AuthorizeDelegate;
import com.misarel.android.platform.PaymentDelegate;
import com.misarel.android.platform.ShareDelegate;
import com.misarel.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class APSManager {

	private static String TAG = APSManager.class.getSimpleName();
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so a thread that sees a
	 * non-null value also sees a fully built object.
	 */
	private static volatile APSManager instance = null;

	/**
	 * The three delegate keepers are keyed by the integer codes the caller passes; the platform
	 * helper keeper is keyed by the helper's class name.
	 */
	private DelegateKeeper<Integer, AuthorizeDelegate> authorKeeper = new DelegateKeeper<Integer, AuthorizeDelegate>();
	private DelegateKeeper<Integer, PaymentDelegate> paymentKeeper = new DelegateKeeper<Integer, PaymentDelegate>();
	private DelegateKeeper<Integer, ShareDelegate> shareKeeper = new DelegateKeeper<Integer, ShareDelegate>();
	private DelegateKeeper<String, SocialPlatformHelper> platformHelperKeeper = new DelegateKeeper<String, SocialPlatformHelper>();

	private APSManager() {
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check under the class lock
	 * stops two threads that both saw null from building two instances.
	 */
	public static APSManager getInstance() {
		if (instance == null) {
			synchronized (APSManager.class) {
				if (instance == null) {
					instance = new APSManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A code with no AuthorizeType constant (for example 9, since only 8 and 10 exist) or a
	 * delegate class that failed to load gives false and stores nothing. Registering the same code
	 * again stores the enum's cached delegate again.
	 */
	public boolean registerAuthor(int authType) {
		AuthorizeType authorizeType = AuthorizeType.typeOf(authType);
		LogUtils.d("APSManager", "authorizeType=" + authorizeType);
		if (authorizeType != null && authorizeType.getDelegate() != null) {
			AuthorizeDelegate delegate = authorizeType.getDelegate();
			authorKeeper.registerDelegate(authType, delegate);
		} else {
			LogUtils.e(TAG, "authorize delegate register failed! type="
					+ authType);
			return false;
		}
		return true;
	}

	/**
	 * A repeat call for a type that already has a delegate returns true and ignores className. The
	 * type code is not checked against PaymentType, so any int can be a key. Code 1 is refused on
	 * x86. Otherwise a new instance comes from className's no-argument constructor, and any
	 * failure, including a class that is not a PaymentDelegate, ends in false.
	 */
	public boolean registerPayment(int paymentType, String className) {
		// check if register the payment
		if (getPaymentDelegate(paymentType) != null) {
			LogUtils.i(TAG, "register payment [" + className + "] again!");
			return true;
		}

		// check the x86 limit
		if (paymentType == PaymentType.CHINA_MOBILE.getType() && isX86Arch()) {

			return false;
		}

		// create the payment delegate
		PaymentDelegate paymentDelegate = null;
		// Only the reflective creation holds the lock; the duplicate check above and the store
		// below run outside it.
		synchronized (this) {
			try {
				paymentDelegate = (PaymentDelegate) Class.forName(className)
						.newInstance();
			} catch (Exception e) {
				LogUtils.e(TAG,
						"create " + className + " payment delegate exception: "
								+ e.toString());
				paymentDelegate = null;
			}
		}
		// register the payment delegate
		if (paymentDelegate != null) {
			paymentKeeper.registerDelegate(paymentType, paymentDelegate);
			Log.i(TAG,
					"type=" + paymentType + " delegate=" + className);
			return true;
		} else {
			LogUtils.e(TAG, "payment delegate register failed! type = "
					+ paymentType + "class name : " + className);
			return false;
		}
	}

	/**
	 * A missing property gives false; otherwise only a version string starting with "2" counts, so
	 * "2.1.0" is true and "1.6.0" false.
	 */
	public static boolean isArtInUse() {
		String vmVersion = System.getProperty("java.vm.version");
		return vmVersion != null && vmVersion.startsWith("2");
	}

	/**
	 * Each output line of getprop is read, and any line of at least three characters starting with
	 * "x86" sets the result, so "x86_64" counts as x86. If running the command fails, the error is
	 * logged and the result is false.
	 */
	public static boolean isX86Arch() {
		Process process = null;
		BufferedReader bufferedReader = null;
		boolean ret = false;
		try {
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec("getprop ro.product.cpu.abi");
			bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String abi = null;
			while ((abi = bufferedReader.readLine()) != null) {
				if (abi.length() >= 3) {
					if (abi.startsWith("x86")) {
						ret = true;
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "pas manager getprop ro.product.cpu.abi fail!");
		} finally {
			// Cleanup errors are swallowed so that they cannot replace the result already
			// computed.
			try {
				if (null != process) {
					process.getInputStream().close();
					process.getErrorStream().close();
					process.destroy();
				}
				if (null != bufferedReader) {
					bufferedReader.close();
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}


	public boolean registerShare(int type) {
		ShareType shareType = ShareType.typeOf(type);
		if (shareType != null && shareType.getDelegate() != null) {
			ShareDelegate delegate = shareType.getDelegate();
			shareKeeper.registerDelegate(type, delegate);
			Log.i(TAG, "share delegate register success ! type=" + type);
		} else {
			Log.e(TAG, "share delegate register failed! type=" + type);
			return false;
		}
		return true;
	}

	/**
	 * The delegate is stored first. Only PHONE (code 3) then receives the package list, split on
	 * commas after trimming the outer spaces: " a,b " gives ["a","b"], but "a, b" keeps " b". For
	 * PHONE, packageNames must not be null.
	 */
	public boolean registerShare(int type, String packageNames) {

		Log.i(TAG, "set packageNames = " + packageNames);
		ShareType shareType = ShareType.typeOf(type);
		if (shareType != null && shareType.getDelegate() != null) {
			ShareDelegate delegate = shareType.getDelegate();
			shareKeeper.registerDelegate(type, delegate);
			if (shareType == ShareType.PHONE) {
				delegate.setPackageNames(packageNames
						.trim().split(","));
			}
			Log.i(TAG, "share delegate register success ! type=" + type);
		} else {
			Log.e(TAG, "share delegate register failed! type=" + type);
			return false;
		}
		return true;
	}

	/**
	 * Null or blank names give false. A name already registered returns true without a new
	 * instance. The key is the untrimmed string, because trim is only used for the blank check.
	 */
	public boolean registerPlatformHelper(String helper) {
		if (helper != null && helper.trim().length() != 0) {
			if (platformHelperKeeper.getDelegate(helper) != null) {
				return true;
			}
			SocialPlatformHelper socialHelper = null;
			try {
				socialHelper = (SocialPlatformHelper) Class.forName(helper)
						.newInstance();
				platformHelperKeeper.registerDelegate(helper, socialHelper);
			} catch (Exception e) {
				LogUtils.e(TAG, "registerPlatformHelper failed! helper=" + helper);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * With nothing registered, the shared immutable empty list is returned; otherwise the list is
	 * a new ArrayList, so changes to it do not reach the keeper.
	 */
	public List<SocialPlatformHelper> getPlatformHelpers() {
		List<SocialPlatformHelper> helpers = Collections.emptyList();
		if (platformHelperKeeper.getMapper().isEmpty()) {
			return helpers;
		}

		Collection<SocialPlatformHelper> hs = platformHelperKeeper.getMapper().values();
		helpers = new ArrayList<SocialPlatformHelper>(hs);
		return helpers;
	}

	public AuthorizeDelegate getAuthorizeDelegate(int authType) {
		LogUtils.i(TAG, "AuthorizeDelegate type = " + authType);
		return authorKeeper.getDelegate(authType);
	}

	public PaymentDelegate getPaymentDelegate(int type) {
		return paymentKeeper.getDelegate(type);
	}

	public ShareDelegate getShareDelegate(int type) {
		return shareKeeper.getDelegate(type);
	}

	/**
	 * Returns whichever delegate the keeper's values() yields first, or null when no login type
	 * has been registered.
	 */
	public AuthorizeDelegate getDefaultAuthorizeDelegate() {
		Collection<AuthorizeDelegate> delegates = authorKeeper.getMapper()
				.values();
		if (delegates != null && delegates.size() > 0) {
			AuthorizeDelegate[] dels = new AuthorizeDelegate[delegates.size()];
			delegates.toArray(dels);
			return dels[0];
		} else {
			return null;
		}
	}
}
