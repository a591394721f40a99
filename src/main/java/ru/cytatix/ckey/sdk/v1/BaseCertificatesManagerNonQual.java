/*
 * Static entry points for certificate work in the non-qualified SDK: issuing certificates, signing
 * certificate requests, installing certificates, checking whether they are on the device, and
 * exporting, importing and deleting PFX key bundles. The public methods first check, directly or
 * through the overload they call, that CKey.getInstance() is set. They then validate the user, the
 * certificate and the stored KeyInfo records, and report failures through callbacks or a returned
 * Error. Validated work goes to the native library for signing, installing and PFX packing, to
 * core.keyRequestSender for server calls, or to core.coordinator.startAction. Users whose auth key
 * type is cryptokey take a separate path that needs no PIN, and the PFX methods reject them.
 * KeyInfo records in core.keyInfoStore are the shared state: signing binds a requestId to a
 * container, installing binds a certificateId, and the presence checks read those bindings back.
 */
package ru.cytatix.ckey.sdk.v1;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.cytatix.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.cytatix.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.ImportPfxCallback;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.PfxNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.cytatix.ckey.sdk.v1.utils.UserCallback;

/**
 * Certificates management methods available in the non-qualified version of the SDK
 */
public abstract class BaseCertificatesManagerNonQual extends CallbackDispatcher {

	private static final String LOG_TAG = "BaseCertificatesManagerNonQual";

	//region core methods

	//region async methods

	/**
	 * Issue a certificate to a given user on the remote CKey Server
	 *
	 * @param user       user for whom the certificate will be issued
	 * @param caId       CA from which the certificate will be issued
	 * @param templateId id of the certificate template
	 * @param dn         distinguished name attributes contained in the certificate request
	 * @param isClient   flag passed along with the request
	 * @param callback   callback to be called when the operation has finished
	 */
	public static void createCertificate(@NonNull User user, int caId, @NonNull String templateId, @NonNull Map<String, String> dn, boolean isClient, @Nullable final CertificateNetworkCallback callback) {
		SdkLogger.trace(LOG_TAG, "createCertificate() for " + user);

		// Every later step reads CKey.getInstance().core, so without an instance the callback gets
		// ERROR_NOT_INITIALIZATED instead of a NullPointerException.
		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
			return;
		}

		CKeyCore core = CKey.getInstance().core;
		// No local checks run for issuance; the sender performs the server request and reports to
		// the given callback directly.
		core.keyRequestSender.createCertificate(user, caId, templateId, dn, isClient, callback);
	}

	/**
	 * Core signing path, used once a concrete KeysSource is known. The cheap checks run on the
	 * calling thread and fail fast through notifySignError. PIN retrieval and the signing itself
	 * run on a new thread: the cryptokey branch goes to signRequestWithCryptoKey and the legacy
	 * branch to signRequestWithPin.
	 */
	public static void signCertificateRequest(@NonNull final User user, @NonNull final Certificate req, @NonNull final KeyInfo keyInfo, @NonNull final KeysSource keysSource, @Nullable final SignCertificateRequestCallback callback) {
		SdkLogger.trace(LOG_TAG, "signCertificateRequest() for " + user + "; request id = " + req.requestId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			notifySignError(callback, new Error(Error.ERROR_NOT_INITIALIZATED), keysSource);
			return;
		}

		CKeyCore core = CKey.getInstance().core;

		if (!user.isReadyToSign()) {
			notifySignError(callback, new Error(Error.ERROR_USER_NOT_READY_TO_SIGN), keysSource);
			return;
		}

		// cryptokey users are the distributed case: they skip the local KeyInfo store lookup below
		// and need no PIN.
		final boolean distributeKeySource = user.getAuthKeyType() == AuthKeyType.cryptokey;
		SdkLogger.debug(LOG_TAG, distributeKeySource ? "Detect distribute key source" : "Detect legacy key source");

		// rutokenNFC sources are refused only for distributed keys; legacy users may still sign
		// with them.
		if (distributeKeySource && KeysSourceIdentifier.rutokenNFC.equals(keysSource.getIdentifier())) {
			notifySignError(callback, new Error(Error.ERROR_UNSUPPORTED_KEY_TYPE), keysSource);
			return;
		}

		// TODO: would it be better to fetch this info from some initial certificates list instead?
		if (!distributeKeySource) {
			// Legacy keys must match, by equals, one of the KeyInfo records stored for
			// keyInfo.ownerId, so a caller-built KeyInfo that is absent from the store is rejected
			// as ERROR_BAD_ARGUMENTS.
			List<KeyInfo> keysList = core.keyInfoStore.getKeyInfos(keyInfo.ownerId);
			boolean deviceFound = false;
			for (KeyInfo info : keysList) {
				if (info.equals(keyInfo)) {
					deviceFound = true;
					break;
				}
			}
			if (!deviceFound) {
				notifySignError(callback, new Error(Error.ERROR_BAD_ARGUMENTS), keysSource);
				return;
			}
		}

		// The object must be an unsigned request (type Req, state sign_wait) whose keys were
		// generated on the device.
		boolean requestIsValid = req.keysOnDevice && req.state == Certificate.State.sign_wait && req.type == Certificate.Type.Req;
		// TODO: check how the logic here should change for exported keys
		boolean canSign = keyInfo.requestId == null || keyInfo.requestId.equals(req.requestId);

		// canSign lets a container that is not yet bound to any request sign any request, but a
		// bound container may sign only its own. Example: keyInfo.requestId "r1" with
		// req.requestId "r2" gives canSign false and ERROR_BAD_ARGUMENTS. With keyInfo.requestId
		// null the check passes, and signRequestWithPin then binds the container to "r2".
		if (!requestIsValid || !canSign) {
			notifySignError(callback, new Error(Error.ERROR_BAD_ARGUMENTS), keysSource);
			return;
		}

		// Everything from PIN retrieval onward runs off the calling thread.
		Thread signThread = new Thread(() -> {
			final String pin;
			if (!distributeKeySource) {
				// Local generic keys use the PIN stored for user.keyStoreId, and PIN-accessible
				// sources supply their own. Any other source yields no PIN and fails below.
				if (keysSource instanceof KeysSourceLocalGeneric) {
					pin = KeyInfo.getStoredPin(user.keyStoreId);
				} else if (keysSource instanceof KeysSourcePinAccessible) {
					pin = ((KeysSourcePinAccessible) keysSource).getPin();
				} else {
					pin = null;
					SdkLogger.warning(LOG_TAG, "Pin missed");
				}

				// An empty PIN is treated the same as a missing one and fails with
				// ERROR_PASS_EMPTY.
				if (pin == null || pin.isEmpty()) {
					notifySignError(callback, new Error(Error.ERROR_PASS_EMPTY), keysSource);
					return;
				}
			} else {
				// Distributed keys are signed through the server keygen exchange in
				// signRequestWithCryptoKey, which takes no PIN.
				pin = null;
			}

			// TODO: what to do if the request is no longer valid by this point?
			SdkLogger.info(LOG_TAG, "Conditions checked, signing request");

			if (distributeKeySource) {
				signRequestWithCryptoKey(core, user, req, keyInfo, keysSource, callback);
			} else {
				signRequestWithPin(core, user, req, keyInfo, pin, keysSource, callback);
			}
		});

		signThread.start();
	}

	/**
	 * Binds an issued certificate to the existing key container described by keyInfo. For
	 * distributed keys only the KeyInfo record is updated. For legacy keys the certificate is
	 * first written into the native container on a background thread, and the record is updated
	 * only if that native call returns 0.
	 */
	public static void installCertificate(@NonNull User user, @NonNull Certificate certificate, @NonNull KeyInfo keyInfo, @NonNull KeysSource keysSource, @Nullable UserCallback callback) {
		SdkLogger.trace(LOG_TAG, "installCertificate() for " + user + "; certificate id = " + certificate.certificateId + " keys source = " + keysSource);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
			return;
		}

		CKeyCore core = CKey.getInstance().core;

		// TODO: what is 'user', 'certificate' and 'keyInfo' have different id's?
		//  Is comparison required? If so, against which id's exactly?

		boolean certificateIsOK = certificate.certificateId != null &&
				certificate.keysOnDevice &&
				(certificate.state == Certificate.State.active || certificate.state == Certificate.State.out_of_order);

		// Only an issued certificate with an id, keys on the device and state active or
		// out_of_order passes; any other state, such as sign_wait, ends in ERROR_BAD_ARGUMENTS.
		if (!certificateIsOK) {
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		// This is the same store membership check as in signing, but here it applies to both key
		// types and runs before the rutokenNFC refusal.
		List<KeyInfo> keysList = core.keyInfoStore.getKeyInfos(keyInfo.ownerId);
		boolean deviceFound = false;
		for (KeyInfo info : keysList) {
			if (info.equals(keyInfo)) {
				deviceFound = true;
				break;
			}
		}
		if (!deviceFound) {
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		final boolean distributeKeySource = user.getAuthKeyType() == AuthKeyType.cryptokey;
		SdkLogger.debug(LOG_TAG, distributeKeySource ? "Detect distribute key source" : "Detect legacy key source");

		if (distributeKeySource && KeysSourceIdentifier.rutokenNFC.equals(keysSource.getIdentifier())) {
			finishWithError(callback, new Error(Error.ERROR_UNSUPPORTED_KEY_TYPE));
			return;
		}

		if (distributeKeySource) {
			// The caller's keyInfo is changed in place before the store write, so these fields
			// stay set on that object even when update returns false.
			keyInfo.certificateId = certificate.certificateId;
			keyInfo.keysSourceIdentifier = keysSource.getIdentifier();

			if (core.keyInfoStore.update(keyInfo)) {
				finishWithSuccess(callback, user);
			} else {
				finishWithError(callback, new Error(Error.ERROR_STORAGE_OPERATION_FAILED));
			}
			return;
		}

		final String pin;
		// These are the same PIN sources as in signing, but here the lookup happens on the calling
		// thread, before the background work starts.
		if (keysSource instanceof KeysSourceLocalGeneric) {
			pin = KeyInfo.getStoredPin(user.keyStoreId);
		} else if (keysSource instanceof KeysSourcePinAccessible) {
			pin = ((KeysSourcePinAccessible) keysSource).getPin();
		} else {
			pin = null;
		}

		if (pin == null || pin.isEmpty()) {
			finishWithError(callback, new Error(Error.ERROR_PASS_EMPTY));
			return;
		}

		// TODO: what to do if the request is no longer valid by this point?
		SdkLogger.info(LOG_TAG, "Conditions checked, installing certificate");

		new Thread(() -> {
			// The certificate content is decoded by DataEncoder into raw bytes, and its length is
			// passed alongside to the native installer.
			byte[] pfx = DataEncoder.decode(certificate.getContent());
			int result = NativeLibraryWrapper.installCertificate(keyInfo.providerType, keyInfo.providerHandle, keyInfo.containerName, pin, pfx, pfx.length);
			SdkLogger.info(LOG_TAG, "Installed certificate with result: " + result);
			// A native result of 0 means success; any other value becomes the code carried by
			// ERROR_NATIVE_FUNCTION_FAILED. The record is written only after the certificate is in
			// the container.
			if (result == 0) {
				keyInfo.certificateId = certificate.certificateId;
				keyInfo.keysSourceIdentifier = keysSource.getIdentifier();

				if (core.keyInfoStore.update(keyInfo)) {
					finishWithSuccess(callback, user);
				} else {
					finishWithError(callback, new Error(Error.ERROR_STORAGE_OPERATION_FAILED));
				}
			} else {
				finishWithError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result));
			}
		}).start();
	}

	//endregion

	//region sync methods

	/**
	 * Check if the certificate with the given certificate id is somehow installed on this device
	 * to serve the given certificate owner
	 *
	 * @param user        user to whom the certificate belongs
	 * @param certificate certificate to be checked for on-device presence
	 * @return error conveying the result of the operation (Error.type is 0 --- if the certificate was
	 * found, and is non-zero --- if the certificate was not found for some reason)
	 */
	public static Error isCertificateInstalled(@NonNull User user, @NonNull Certificate certificate) {
		SdkLogger.trace(LOG_TAG, "isCertificateInstalled() for " + user + "; certificate id = " + certificate.certificateId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			return new Error(Error.ERROR_NOT_INITIALIZATED);
		}

		// This matches on certificateId only, across all KeyInfo records stored for
		// user.keyStoreId. The first match wins, and records with no certificate bound are
		// skipped.
		List<KeyInfo> keysList = CKey.getInstance().core.keyInfoStore.getKeyInfos(user.keyStoreId);
		for (KeyInfo keyInfo : keysList) {
			if (keyInfo.certificateId != null && keyInfo.certificateId.equals(certificate.certificateId)) {
				return new Error(Error.ERROR_OK);
			}
		}
		return new Error(Error.ERROR_CERTIFICATE_NOT_INSTALLED);
	}

	/**
	 * Check if the given certificate reported as having the keys on device is actually installed
	 * on this device to serve the given certificate owner
	 *
	 * @param user        user to whom the certificate belongs
	 * @param certificate certificate to be checked for on-device presence
	 * @return error conveying the result of the operation (Error.type is 0 --- if the certificate was
	 * found, and is non-zero --- if the certificate was not found for some reason)
	 */
	public static Error isCertificateAccessibleOnThisDevice(@NonNull User user, @NonNull Certificate certificate) {
		SdkLogger.trace(LOG_TAG, "isCertificateAccessibleOnThisDevice() for " + user + "; certificate id = " + certificate.certificateId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			return new Error(Error.ERROR_NOT_INITIALIZATED);
		}

		// TODO: what to do if the keys are not reported as having being created on this device, but a matching key
		//  container is still present. Possible options to consider: (1) ignore and fail with the
		//  same error (2) warn about the possible inconsistency between the server and local
		//  state and still fail (3) do what is instructed whatever it is.
		if (!certificate.keysOnDevice) {
			// Certificates whose keys were never on a device are reported as ERROR_OK without any
			// lookup. importPfx rejects such certificates before calling this, so it never reaches
			// this shortcut.
			return new Error(Error.ERROR_OK);
		}

		// Without a requestId there is nothing to match the container records against.
		if (certificate.requestId == null) {
			SdkLogger.warning(LOG_TAG, "Request id is null, cannot check certificate presence on the device");
			return new Error(Error.ERROR_BAD_ARGUMENTS);
		}

		// TODO: what if two or more key containers have the same request id?
		List<KeyInfo> keysList = CKey.getInstance().core.keyInfoStore.getKeyInfos(user.keyStoreId);
		// Presence is judged by requestId, which signing binds to the container, not by
		// certificateId. A container whose certificate is not yet installed therefore still counts
		// as accessible.
		for (KeyInfo keyInfo : keysList) {
			if (keyInfo.requestId != null && keyInfo.requestId.equals(certificate.requestId)) {
				return new Error(Error.ERROR_OK);
			}
		}
		return new Error(Error.ERROR_CERTIFICATE_NOT_ACCESSIBLE_ON_THIS_DEVICE);
	}

	//endregion

	//region pfx

	public static void exportPfx(@NonNull final User user,
								 @NonNull final Certificate certificate,
								 @Nullable final String containerPin,
								 @Nullable final String pfxPin,
								 @Nullable final ExportPfxCallback callback) {
		// Packs an installed container's keys into a PFX and sends it to the server. The checks,
		// the nonce and the native export all run on the calling thread; only the upload goes to
		// keyRequestSender, which reports to callback. The certificate must be an issued Crt whose
		// keys are on the device, not yet exported, and installed here. cryptokey users get
		// ERROR_NOT_SUPPORTED.
		SdkLogger.trace(LOG_TAG, "exportPfx() for " + user + "; certificate id = " + certificate.certificateId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
			return;
		}

		final CKeyCore core = CKey.getInstance().core;

		if (!user.isReadyToSign()) {
			finishWithError(callback, new Error(Error.ERROR_USER_NOT_READY_TO_SIGN));
			return;
		}
		
		if (certificate.type != Certificate.Type.Crt) {
			SdkLogger.error(LOG_TAG, "The passed object is a request: " + certificate);
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		if (!certificate.keysOnDevice) {
			SdkLogger.error(LOG_TAG, "The signature keys are not stored on the device and thus cannot be exported");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		if (certificate.exported) {
			SdkLogger.error(LOG_TAG, "The signature keys have already been exported and thus cannot be re-exported");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			finishWithError(callback, new Error(Error.ERROR_NOT_SUPPORTED));
			return;
		}

		// This reuses the public presence check, but its specific failure code is replaced by
		// ERROR_BAD_ARGUMENTS.
		final Error isCertInstalled = isCertificateInstalled(user, certificate);
		if (isCertInstalled.getType() != Error.ERROR_OK) {
			SdkLogger.error(LOG_TAG, "This certificate has not been installed yet and cannot be exported");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		SdkLogger.info(LOG_TAG, "Searching for keys");

		KeyInfo keyInfo = null;
		// Finds the container bound to this certificateId. The installed check just passed for the
		// same store and id, so a miss here is not expected.
		List<KeyInfo> keyInfos = core.keyInfoStore.getKeyInfos(user.keyStoreId);
		for (KeyInfo info : keyInfos) {
			if (certificate.certificateId.equals(info.certificateId)) {
				keyInfo = info;
				break;
			}
		}

		if (keyInfo == null) {
			SdkLogger.error(LOG_TAG, "KeyInfo for certificate " + certificate.certificateId + " is not found. Very awkward");
			finishWithError(callback, new Error(Error.ERROR_KEY_PAIR_DOES_NOT_EXIST));
			return;
		}

		// exportable is a per-container flag on KeyInfo; a non-exportable container stops here
		// before any native work.
		if (!keyInfo.exportable) {
			SdkLogger.error(LOG_TAG, "Found keys are not exportable");
			finishWithError(callback, new Error(Error.ERROR_KEYS_NOT_EXPORTABLE));
			return;
		}

		SdkLogger.info(LOG_TAG, "Generating nonce");

		// result is a one-element array so that native calls which return data can also report a
		// status code through result[0].
		int[] result = new int[1];

		// The nonce buffer is filled natively and used twice: in the PFX export and in the server
		// upload.
		byte[] nonce = new byte[32];
		result[0] = NativeLibraryWrapper.genNonce(nonce);
		if (result[0] != 0) {
			SdkLogger.error(LOG_TAG, "Failed to acquire nonce");
			finishWithError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
			return;
		}

		// A null containerPin falls back to the stored PIN. Unlike signing, an empty string is not
		// rejected here.
		String pin = containerPin != null ? containerPin : KeyInfo.getStoredPin(user.keyStoreId);
		if (pin == null) {
			SdkLogger.error(LOG_TAG, "PIN for container is null");
			finishWithError(callback, new Error(Error.ERROR_PASS_EMPTY));
			return;
		}

		// The user's secret is read from keyParams as LegacyProtocol; the cryptokey refusal above
		// keeps distributed users away from this cast. On failure the native call returns null and
		// leaves its code in result[0].
		byte[] pfx = NativeLibraryWrapper.exportPFX(keyInfo.providerType, keyInfo.providerHandle, keyInfo.containerName, pin, nonce, ByteUtils.toBytes(((LegacyProtocol) user.keyParams).secret), result);
		if (pfx == null) {
			SdkLogger.error(LOG_TAG, "Failed to get PFX with error " + result[0]);
			Error err;
			// 241: the native layer refused to export the keys
			if (result[0] == 241) {
				err = new Error(Error.ERROR_KEYS_NOT_EXPORTABLE);
			} else {
				err = new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]);
			}
			finishWithError(callback, err);
			return;
		}

		// pfxPin is not used locally; it travels to the server together with the PFX bytes and the
		// nonce.
		core.keyRequestSender.exportPfx(user, certificate.certificateId, pfx, nonce, pfxPin, callback);
	}

	public static void importPfx(@NonNull final User user,
								 @NonNull final Certificate certificate,
								 @Nullable final String pin,
								 @Nullable final String pfxPin,
								 @Nullable final ImportPfxCallback callback) {
		// Restores previously exported keys onto this device. The server returns the PFX bytes,
		// the native layer creates a container from them, the certificate is installed into that
		// container, and a new KeyInfo is stored. The preconditions mirror exportPfx in reverse:
		// the certificate must be an exported Crt with keysOnDevice set and must not already be
		// accessible here.
		SdkLogger.trace(LOG_TAG, "importPfx() for " + user + "; certificate id = " + certificate.certificateId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
			return;
		}

		final CKeyCore core = CKey.getInstance().core;

		if (!user.isReadyToSign()) {
			finishWithError(callback, new Error(Error.ERROR_USER_NOT_READY_TO_SIGN));
			return;
		}

		if (certificate.type != Certificate.Type.Crt) {
			SdkLogger.error(LOG_TAG, "The passed object is a request: " + certificate);
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		if (!certificate.keysOnDevice) {
			SdkLogger.error(LOG_TAG, "The signature keys have never been stored on the device and thus cannot be imported");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}
		
		if (!certificate.exported) {
			SdkLogger.error(LOG_TAG, "The signature keys have not been exported and thus cannot be imported");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			finishWithError(callback, new Error(Error.ERROR_NOT_SUPPORTED));
			return;
		}

		final Error isCertAccessible = isCertificateAccessibleOnThisDevice(user, certificate);
		// ERROR_OK here means a container with this requestId already exists, which blocks the
		// import; only a failed lookup lets it continue.
		if (isCertAccessible.getType() == Error.ERROR_OK) {
			SdkLogger.error(LOG_TAG, "The signature keys are already available on this device and cannot be imported");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		SdkLogger.info(LOG_TAG, "Generating nonce");

		int[] result = new int[1];

		byte[] nonce = new byte[32];
		// The nonce is made locally and sent with the request. The same array is later passed to
		// importPFX when the bytes arrive, so the request and the import use one value.
		result[0] = NativeLibraryWrapper.genNonce(nonce);
		if (result[0] != 0) {
			SdkLogger.error(LOG_TAG, "Failed to acquire nonce");
			finishWithError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
			return;
		}

		// As in exportPfx, a null pin falls back to the stored PIN.
		final String pinText = pin != null ? pin : KeyInfo.getStoredPin(user.keyStoreId);
		if (pinText == null) {
			SdkLogger.error(LOG_TAG, "PIN for container is null");
			finishWithError(callback, new Error(Error.ERROR_PASS_EMPTY));
			return;
		}

		// Everything in success runs in whatever context keyRequestSender invokes it from, not on
		// the thread that called importPfx.
		core.keyRequestSender.importPfx(user, certificate.certificateId, nonce, pfxPin, new PfxNetworkCallback() {
			@Override
			public void success(byte[] bytes) {
				// A fresh record for user.keyStoreId is bound to the certificate's requestId and
				// certificateId, which are what the two presence checks later match on. Its
				// default containerName and exportable values are what go into importPFX.
				KeyInfo keyInfo = new KeyInfo(user.keyStoreId);
				keyInfo.requestId = certificate.requestId;
				keyInfo.certificateId = certificate.certificateId;

				int[] handle = new int[1];
				int[] result = new int[1];
				String name = NativeLibraryWrapper.importPFX(keyInfo.containerName, pinText, keyInfo.exportable, nonce, bytes, bytes.length, ByteUtils.toBytes(((LegacyProtocol) user.keyParams).secret), handle, result);

				if (result[0] != 0) {
					SdkLogger.error(LOG_TAG, "Failed to import PFX with result " + result[0]);
					finishWithError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
					return;
				}

				SdkLogger.info(LOG_TAG, "Assigned full container name " + name);

				// importPFX returns the full container name and writes the provider handle into
				// handle[0]; both replace the record's defaults before the installation step.
				keyInfo.providerHandle = handle[0];
				keyInfo.containerName = name;

				// The certificate itself is then written into the new container, the same native
				// step installCertificate uses for legacy keys.
				byte[] pfx = DataEncoder.decode(certificate.getContent());
				int pfxResult = NativeLibraryWrapper.installCertificate(keyInfo.providerType, keyInfo.providerHandle, keyInfo.containerName, pinText, pfx, pfx.length);
				SdkLogger.info(LOG_TAG, "Installed certificate with result: " + pfxResult);
				if (pfxResult != 0) {
					finishWithError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, pfxResult));
					return;
				}

				// The record is stored last, so the store only gains a container that received
				// both its keys and its certificate; any failure before this point leaves the
				// store unchanged.
				if (!core.keyInfoStore.add(keyInfo)) {
					SdkLogger.error(LOG_TAG, "Failed to save key info");
					finishWithError(callback, new Error(Error.ERROR_STORAGE_OPERATION_FAILED));
					return;
				}

				finishWithSuccess(callback);
			}

			@Override
			public void error(NetworkError e) {
				finishWithError(callback, e);
			}
		});
	}

	public static void deletePfx(@NonNull final User user,
								 @NonNull final Certificate certificate,
								 @Nullable final DeletePfxCallback callback) {
		// Asks the server to drop the exported PFX for an issued certificate. Only local checks
		// run here: the user must be ready, not cryptokey, the certificate of type Crt and marked
		// exported. keysOnDevice is not checked, and no local container is touched.
		SdkLogger.trace(LOG_TAG, "deletePfx() for " + user + "; certificate id = " + certificate.certificateId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
			return;
		}

		final CKeyCore core = CKey.getInstance().core;

		if (!user.isReadyToSign()) {
			finishWithError(callback, new Error(Error.ERROR_USER_NOT_READY_TO_SIGN));
			return;
		}

		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			finishWithError(callback, new Error(Error.ERROR_NOT_SUPPORTED));
			return;
		}

		if (certificate.type != Certificate.Type.Crt) {
			SdkLogger.error(LOG_TAG, "The passed object is a request: " + certificate);
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		if (!certificate.exported) {
			SdkLogger.error(LOG_TAG, "The signature keys have not been exported and thus cannot be deleted");
			finishWithError(callback, new Error(Error.ERROR_BAD_ARGUMENTS));
			return;
		}

		core.keyRequestSender.deletePfx(user, certificate.certificateId, callback);
	}

	//endregion

	//endregion

	//region visible methods

	//region async methods

	public static void signCertificateRequest(@NonNull final User user, @NonNull Certificate request, @NonNull KeysSourceIdentifier keysSourceIdentifier, @Nullable SignCertificateRequestCallback callback) {
		// Convenience overload with no parent activity; the coordinator receives null for it.
		signCertificateRequest(null, user, request, keysSourceIdentifier, callback);
	}

	/**
	 * Sign the certificate request
	 *
	 * @param user                 user for whom the certificate request will be signed
	 * @param request              request for certificate issuance which will be signed by keys on the device
	 * @param keysSourceIdentifier identifier of the keys source
	 * @param callback             callback to be called when the operation has finished
	 */
	public static void signCertificateRequest(@Nullable Activity parentActivity, @NonNull final User user, @NonNull Certificate request, @NonNull KeysSourceIdentifier keysSourceIdentifier, @Nullable SignCertificateRequestCallback callback) {
		SdkLogger.trace(LOG_TAG, "signCertificateRequest() for " + user + "; request id = " + request.requestId + "; keysSource = " + keysSourceIdentifier);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			// No keys source has been chosen at this stage, so error callbacks get null for it.
			notifySignError(callback, new Error(Error.ERROR_NOT_INITIALIZATED), null);
			return;
		}

		final boolean distributeKeySource = user.getAuthKeyType() == AuthKeyType.cryptokey;
		SdkLogger.debug(LOG_TAG, distributeKeySource ? "Detect distribute key source" : "Detect legacy key source");

		if (distributeKeySource && KeysSourceIdentifier.rutokenNFC.equals(keysSourceIdentifier)) {
			notifySignError(callback, new Error(Error.ERROR_UNSUPPORTED_KEY_TYPE), null);
			return;
		}

		final CKeyCore core = CKey.getInstance().core;
		// The callback is stored with the coordinator before startAction, so the coordinator
		// already holds it when the action runs.
		core.coordinator.saveCallback(callback);
		core.coordinator.startAction(parentActivity, user, BaseCoordinator.Action.SignCertificateRequest, request, keysSourceIdentifier, false, false);
	}

	/**
	 * Finds the container by the certificate's requestId, which is the binding made when the
	 * request was signed, and then routes the call. Distributed keys and legacy local generic keys
	 * go straight to the core installCertificate with a new KeysSourceLocalGeneric; other legacy
	 * sources go through the coordinator's InstallCertificate action.
	 */
	public static void installCertificate(@NonNull final User user, @NonNull final Certificate certificate, @Nullable UserCallback callback) {
		SdkLogger.trace(LOG_TAG, "installCertificate() for " + user + "; certificate id = " + certificate.certificateId);

		if (CKey.getInstance() == null) {
			SdkLogger.error(LOG_TAG, "Sdk not initialized");
			finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
			return;
		}

		CKeyCore core = CKey.getInstance().core;

		KeyInfo keyInfo = null;

		List<KeyInfo> keyInfos = core.keyInfoStore.getKeyInfos(user.keyStoreId);
		for (KeyInfo info : keyInfos) {
			if (info.requestId != null && info.requestId.equals(certificate.requestId)) {
				keyInfo = info;
				break;
			}
		}

		if (keyInfo == null) {
			SdkLogger.error(LOG_TAG, "No key container found to perform the operation");
			finishWithError(callback, new Error(Error.ERROR_KEY_PAIR_DOES_NOT_EXIST));
			return;
		}

		boolean distributeKeySource = user.getAuthKeyType() == AuthKeyType.cryptokey;
		SdkLogger.debug(LOG_TAG, distributeKeySource ? "Detect distribute key source" : "Detect legacy key source");

		if (distributeKeySource) {
			SdkLogger.info(LOG_TAG, "Detect distribute key");
			installCertificate(user, certificate, keyInfo, new KeysSourceLocalGeneric(), callback);
		} else {
			// The record's keysSourceIdentifier must be set here, since calling equals on null
			// throws. The stored PIN is checked early so the caller gets ERROR_PASS_EMPTY before
			// the core method repeats the same lookup.
			if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
				String pin = KeyInfo.getStoredPin(user.keyStoreId);
				if (pin == null || pin.isEmpty()) {
					finishWithError(callback, new Error(Error.ERROR_PASS_EMPTY));
					return;
				}

				installCertificate(user, certificate, keyInfo, new KeysSourceLocalGeneric(), callback);
			} else {
				core.coordinator.saveCallback(callback);
				core.coordinator.startAction(null, user, BaseCoordinator.Action.InstallCertificate, certificate, null, false, false);
			}
		}
	}

	//endregion

	//endregion

	private static void signRequestWithCryptoKey(CKeyCore core, User user, Certificate request, KeyInfo keyInfo, KeysSource keysSource, SignCertificateRequestCallback callback) {
		// This requires the user's keyParams to be ProtocolCryptoKey, which holds when the auth
		// key type is cryptokey.
		ProtocolCryptoKey params = (ProtocolCryptoKey) user.keyParams;

		int[] result = new int[1];
		// acquireContext reports failure by returning 0 and leaving the error code in result[0].
		long ctx = params.acquireContext(16, result);
		if (ctx == 0) {
			notifySignError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]), keysSource);
			return;
		}

		SdkLogger.debug(LOG_TAG, "CryptoKeyGetParam with CRYPTOKEY_KEYGEN_CLIENT_COMMQ: " + 5);
		// Parameter 5, the constant named in the log line above, is read from the context and
		// later sent to the server as commq. If the read fails, the context is released here
		// before the error is reported.
		byte[] commq = NativeLibraryWrapper.CryptoKeyGetParam(ctx, 5, result);

		if (result[0] != 0) {
			NativeLibraryWrapper.CryptoKeyReleaseContext(ctx);
			notifySignError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]), keysSource);
			return;
		}

		KeyRequestSender sender = core.keyRequestSender;
		// On success the context is not released here. ctx, the result array and everything needed
		// to finish are handed to CryptoKeySignCallback, which requestKeygen calls with the
		// server's answer.
		sender.requestKeygen(user, request.requestId, commq, keyInfo, new CryptoKeySignCallback(result, ctx, callback, keysSource, sender, user, request, keyInfo, core));
	}

	/**
	 * Legacy signing: decodes the request data, signs it natively with the container and PIN, then
	 * submits the signed bytes for the request's caId, requestId and profileId.
	 */
	private static void signRequestWithPin(CKeyCore core, User user, Certificate request, KeyInfo keyInfo, String pin, KeysSource keysSource, SignCertificateRequestCallback callback) {
		byte[] reqData = DataEncoder.decode(request.requestData);

		int[] result = new int[1];
		byte[] signed = NativeLibraryWrapper.signCertificateRequest(keyInfo.providerType, keyInfo.providerHandle, keyInfo.containerName, pin, reqData, reqData.length, result);
		if (signed == null) {
			notifySignError(callback, new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]), keysSource);
			return;
		}

		// The first signing binds the container to this request and persists it before the upload,
		// so the requestId-based lookups in installCertificate and
		// isCertificateAccessibleOnThisDevice can find it. If the store write fails, nothing is
		// sent.
		if (keyInfo.requestId == null) {
			keyInfo.requestId = request.requestId;
			if (!core.keyInfoStore.update(keyInfo)) {
				notifySignError(callback, new Error(Error.ERROR_STORAGE_OPERATION_FAILED), keysSource);
				return;
			}
		}

		SdkLogger.info(LOG_TAG, "Signed certificate request: " + DataEncoder.encode(signed));

		// Server results are translated into the sign callback's form: success carries the issued
		// certificate and the keys source used, errors go through notifySignError, and task
		// creation is forwarded through notifyTaskCreated.
		core.keyRequestSender.sendSignedRequest(user, request.caId, request.requestId, request.profileId, signed, new CertificateNetworkCallback() {
			@Override
			public void success(Certificate certificate) {
				SdkLogger.info(LOG_TAG, "Got signed request data");

				finishWithSuccess(callback, user, certificate, keysSource);
			}

			@Override
			public void error(NetworkError e) {
				notifySignError(callback, e, keysSource);
			}

			@Override
			public void onTaskCreated(AsyncTask task) {
				notifyTaskCreated(callback, task);
			}
		});
	}

	/**
	 * Both overloads hand callback.error the selected keys source via post. Java picks the
	 * overload from the static type of e: NetworkError for server callbacks and Error for the
	 * local checks. A null callback is only logged, and the error is dropped.
	 */
	private static void notifySignError(final SignCertificateRequestCallback callback, final NetworkError e, final KeysSource selectedKeysSource) {
		SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
		post(() -> {
			if (callback != null) {
				callback.error(e, selectedKeysSource);
			} else {
				SdkLogger.warning(LOG_TAG, "Invalid callback is null");
			}
		});
	}

	/**
	 * This overload does the same for errors raised by the local checks.
	 */
	private static void notifySignError(final SignCertificateRequestCallback callback, final Error e, final KeysSource selectedKeysSource) {
		SdkLogger.debug(LOG_TAG, "Finishing with error " + e);
		post(() -> {
			if (callback != null) {
				callback.error(e, selectedKeysSource);
			} else {
				SdkLogger.warning(LOG_TAG, "Invalid callback is null");
			}
		});
	}
}
