/*
 * Runs an OAuth authorization-code flow with a PKCE code challenge for one cloud provider, then
 * keeps the resulting account and its tokens current. beginAuthorization makes a random state and
 * code verifier on a single background thread, saves them, and asks the host to open the
 * authorization page. handleRedirect later looks up the saved verifier by state, exchanges the
 * returned code for tokens, and loads UserInfo to fill in the identity. fetchAccount hands out the
 * current account, refreshing an expired access token and loading UserInfo when the identity is
 * incomplete. The volatile account field is the shared state: after construction, every change
 * happens in a synchronized method that first checks which account is current, so a response for a
 * replaced account is dropped.
 */
package cloud.brimeza;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

/**
 * Owns a single-thread executor and a token client; call close when done so both stop and no
 * further callbacks reach the host.
 */
final class CloudAuthorizationManager
{
	private static final Logger LOG = Logger.getLogger("CloudAuthorizationManager");

	/**
	 * Host hooks for the interactive flow; openAuthorizationPage returns whether a page was
	 * actually opened, and a false result or an exception clears the pending state and reports
	 * NoBrowser.
	 */
	interface AuthorizationCallback
	{
		boolean openAuthorizationPage(Uri uri);
		void onAuthorized();
		void onError(AuthorizationResult result, String reason, String errorMessage);
	}

	/**
	 * Receives the outcome of one fetchAccount call, posted on the callback executor.
	 */
	interface CompletionCallback
	{
		void onError(String reason, String errorMessage);
		void onSuccess(AuthResult account);
	}

	/**
	 * Internal result of requireAccount, invoked directly on whichever thread produced the result
	 * rather than through the callback executor.
	 */
	private interface AuthResultCallback
	{
		void onSuccess(AuthResult account);
		void onError(String reason, String errorMessage);
	}

	private final CloudProvider provider;
	private final OAuthConfig authRequestBuilder;
	private final OAuthClient tokenClient;
	private final SecureRandom secureRandom = new SecureRandom();
	private final Executor callbackExecutor;
	/**
	 * Holds the pending state and code verifier between beginAuthorization and handleRedirect; it
	 * is given the current time both when saving and when looking up.
	 */
	private final PendingRequestStore stateStore;
	private final CloudAuthorizationStore accountStorage;
	private final AuthorizationCallback callback;
	/**
	 * Runs only prepareAuthorization, so random generation and state saving stay off the caller's
	 * thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * When false, the account lives only in memory and this class never loads, saves or clears
	 * accountStorage.
	 */
	private final boolean persistTokens;
	/**
	 * Set by close and never cleared; checked before work starts and again right before each host
	 * callback runs.
	 */
	private volatile boolean closed;
	/**
	 * Compared by reference throughout: a request captures the instance it started from, and its
	 * result is accepted only if that same instance is still current.
	 */
	private volatile AuthResult account;

	/**
	 * Uses the given context when getApplicationContext returns null, and loads a saved account
	 * only when persistTokens is set.
	 */
	CloudAuthorizationManager(
		Context context,
		CloudProvider provider,
		Executor callbackExecutor,
		AuthorizationCallback callback,
		boolean persistTokens
	)
	{
		if (context == null)
			throw new IllegalArgumentException("context must not be null");
		if (callback == null)
			throw new IllegalArgumentException("callback must not be null");
		if (provider == null)
			throw new IllegalArgumentException("provider must not be null");
		if (callbackExecutor == null)
			throw new IllegalArgumentException("callbackExecutor must not be null");
		this.provider = provider;
		this.callbackExecutor = callbackExecutor;
		this.callback = callback;
		this.persistTokens = persistTokens;
		this.authRequestBuilder = new OAuthConfig(provider);
		this.tokenClient = new OAuthClient(authRequestBuilder);
		final Context appContext = context.getApplicationContext();
		this.stateStore = new PendingRequestStore((appContext != null) ? appContext : context, provider);
		this.accountStorage = new CloudAuthorizationStore((appContext != null) ? appContext : context, provider);
		this.account = persistTokens ? accountStorage.load() : null;
	}

	/**
	 * Returns at once; results arrive through AuthorizationCallback. A call after close is
	 * ignored, and a rejection from the shut-down executor is only logged.
	 */
	void beginAuthorization()
	{
		if (closed)
			return;
		try {
			executor.execute(this::prepareAuthorization);
		} catch (RejectedExecutionException e) {
			LOG.warn("Authorization manager is closed", e);
		}
	}

	/**
	 * Returns false only for a URI that is not this provider's redirect; every matching redirect
	 * is handled and its outcome reported through the callback. The state is checked first, so an
	 * error or code in a response with no matching state is never acted on; the provider's error
	 * comes next, then the code.
	 */
	boolean handleRedirect(Uri uri)
	{
		if (!authRequestBuilder.isRedirectUri(uri))
			return false;
		// An empty or null verifier is treated as a missing, expired or mismatched request and
		// reported as OAuthExpiredOrMissing.
		final String codeVerifier = stateStore.consumeCodeVerifier(
			uri.getQueryParameter("state"),
			System.currentTimeMillis());
		if (TextUtils.isEmpty(codeVerifier)) {
			postError(
				AuthorizationResult.OAuthExpiredOrMissing,
				"state_mismatch",
				"OAuth request is missing, expired, or does not match; authorize again");
			return true;
		}
		final String error = uri.getQueryParameter("error");
		if (!TextUtils.isEmpty(error)) {
			postError(
				AuthorizationResult.FailedOnResponse,
				error,
				uri.getQueryParameter("error_description"));
			return true;
		}
		final String code = uri.getQueryParameter("code");
		if (TextUtils.isEmpty(code)) {
			postError(
				AuthorizationResult.AuthorizationCodeMissing,
				"missing_authorization_code",
				provider.getDisplayName() + " callback does not contain an authorization code");
			return true;
		}
		// The verifier saved with the state goes along with the code, so the token endpoint can
		// check it against the challenge sent earlier.
		onAuthorizationCode(code, codeVerifier);
		return true;
	}

	/**
	 * Starts with one token-refresh retry allowed for an invalid access token; the result is
	 * posted to the given callback.
	 */
	void fetchAccount(CompletionCallback callback)
	{
		if (callback == null)
			throw new IllegalArgumentException("callback must not be null");
		ensureAccount(callback, true);
	}

	/**
	 * The closed flag is set before stopping work so tasks already queued see it and are dropped;
	 * shutdownNow attempts to interrupt a running prepareAuthorization.
	 */
	void close()
	{
		closed = true;
		executor.shutdownNow();
		tokenClient.cancel();
	}

	/**
	 * 32 random bytes give a 43-character state and 48 bytes give a 64-character verifier after
	 * unpadded base64url encoding.
	 */
	private void prepareAuthorization()
	{
		final String state = randomToken(32);
		final String codeVerifier = randomToken(48);
		// Tracks whether a pending entry was written, so a failure after saving removes it instead
		// of leaving an unused state behind.
		boolean stateSaved = false;
		try {
			if (!stateStore.saveState(state, codeVerifier, System.currentTimeMillis())) {
				postError(
					AuthorizationResult.FailedSaveToStorage,
					"local_storage_error",
					"Failed to save temporary OAuth state");
				return;
			}
			stateSaved = true;
			// The challenge is the SHA-256 of the verifier, so only the verifier kept locally can
			// later complete this request.
			final String challenge = codeChallenge(codeVerifier);
			final Uri authorizationUri = authRequestBuilder.buildAuthorizationUri(state, challenge);
			postOpenAuthorizationPage(authorizationUri, state);
		} catch (RuntimeException e) {
			if (stateSaved)
				stateStore.clearIfStateMatches(state);
			LOG.error("Unable to prepare " + provider.getDisplayName() + " authorization", e);
			postError(
				AuthorizationResult.FailedPrepareAuthorization,
				"authorization_prepare_failed",
				messageOr(e, "Unable to prepare " + provider.getDisplayName() + " authorization"));
		}
	}

	/**
	 * Skips the exchange once closed; handleRedirect itself does not check the flag.
	 */
	private void onAuthorizationCode(String code, String codeVerifier)
	{
		if (closed)
			return;
		exchangeCodeForTokens(code, codeVerifier);
	}

	/**
	 * Captures the account that was current before the exchange; the new tokens are committed only
	 * if nothing replaced it meanwhile, otherwise AuthorizationStateChanged is reported.
	 */
	private void exchangeCodeForTokens(String code, String codeVerifier)
	{
		LOG.info("exchangeCodeForTokensInternal - start");
		final AuthResult previousAccount = this.account;
		tokenClient.exchangeAuthorizationCode(code, codeVerifier, authRequestBuilder, new OAuthClient.Callback<OAuthClient.Token>()
		{
			@Override
			public void onSuccess(OAuthClient.Token token)
			{
				try {
				LOG.info("exchangeCodeForTokensInternal - success");
				// scopesOrDefault is given the configured scopes as its fallback.
				final AuthResult updated = AuthResult.newBuilder(
						token.getAccessToken(),
						token.getRefreshToken(),
						token.getExpiresAt())
					.setScopes(token.scopesOrDefault(authRequestBuilder.getScopes()))
					.build();
				final AuthResult committed = commitNewAccount(previousAccount, updated);
				if (committed == null) {
					notifyError(
						AuthorizationResult.AuthorizationStateChanged,
						"authorization_state_changed",
						"Authorization state changed before the token could be accepted");
					return;
				}
				// Tokens are already committed here, so a UserInfo request that fails outright
				// still ends in onAuthorized.
				completeAuthorization(previousAccount, committed);
				} catch (Exception e){
				LOG.info("Exception on exchangeCodeForTokensInternal-exchangeAuthorizationCode-success; ex = " + e.getMessage());
			}
			}

			@Override
			public void onError(String reason, String errorMessage)
			{
				LOG.info("exchangeCodeForTokensInternal - error");
				notifyError(
					AuthorizationResult.FailedOnExchangeCodeForTokens,
					reason,
					errorMessage);
			}
		});
	}

	/**
	 * Adds identity fields to the just-committed account; only a concurrent change of the account
	 * turns this into an error.
	 */
	private void completeAuthorization(AuthResult previousAccount, AuthResult authorizedAccount)
	{
		LOG.info("completeAuthorizationWithUserInfo - start");
		tokenClient.fetchUserInfo(authorizedAccount.getAccessToken(), new OAuthClient.Callback<OAuthClient.UserInfo>()
		{
			@Override
			public void onSuccess(OAuthClient.UserInfo userInfo)
			{
				try {
				LOG.info("completeAuthorizationWithUserInfo - success");
				final AuthResult fromUserInfo = buildAccountFromUserInfo(authorizedAccount, userInfo);
				// Keep the previous refresh token when the same account was authorized again without a new one
				final AuthResult candidate =
					TextUtils.isEmpty(fromUserInfo.getRefreshToken()) && isSameAccount(previousAccount, fromUserInfo)
						? fromUserInfo.toBuilder().setRefreshToken(previousAccount.getRefreshToken()).build()
						: fromUserInfo;
				// The expected account is authorizedAccount, the instance committed by the
				// exchange, so a refresh or sign-out in between makes this return null.
				final AuthResult committed = commitAccountUpdate(
					authorizedAccount,
					candidate);
				if (committed == null) {
					// A null result with the account unchanged means only persistence failed; the
					// in-memory token stays usable, so the flow still succeeds.
					if (account != authorizedAccount) {
						notifyError(
							AuthorizationResult.AuthorizationStateChanged,
							"authorization_state_changed",
							"Authorization changed while account information was loading");
						return;
					}
					LOG.warn("Authorization succeeded, but complete UserInfo could not be persisted");
				} else if (!authRequestBuilder.getProviderConfig().hasCompleteIdentity(committed)) {
					LOG.warn(provider.getDisplayName() + " returned incomplete account UserInfo");
				}
				notifyAuthorized();
				} catch (Exception e){
				LOG.info("Exception on completeAuthorizationWithUserInfo-fetchUserInfo-success; ex = " + e.getMessage());
			}
			}

			@Override
			public void onError(String reason, String errorMessage)
			{
				LOG.info("completeAuthorizationWithUserInfo - error");
				LOG.warn("Authorization succeeded, but UserInfo could not be loaded: "
					+ reason + ", " + orUnknownError(errorMessage));
				// UserInfo is optional for authorization; fetchAccount loads it again later when
				// the identity is incomplete.
				notifyAuthorized();
			}
		});
	}

	/**
	 * Unlike commitAccountUpdate, a save failure does not reject the account: it is still set in
	 * memory and returned.
	 */
	private synchronized AuthResult commitNewAccount(AuthResult previousAccount, AuthResult nextAccount)
	{
		if (closed || account != previousAccount) {
			LOG.warn("Authorization state changed; ignoring stale result");
			return null;
		}
		if (persistTokens && !accountStorage.save(nextAccount))
			LOG.error("Failed to persist newly authorized account; continuing with the in-memory token");
		this.account = nextAccount;
		return nextAccount;
	}

	/**
	 * An account with a valid token and a complete identity is delivered as is; otherwise UserInfo
	 * is loaded first. allowUserInfoRetry becomes requestUserInfo's allowTokenRefresh, and the
	 * retry it triggers runs with false, so that pass cannot retry again.
	 */
	private void ensureAccount(CompletionCallback callback, boolean allowUserInfoRetry)
	{
		requireAccount(new AuthResultCallback()
		{
			@Override
			public void onSuccess(AuthResult account)
			{
				if (authRequestBuilder.getProviderConfig().hasCompleteIdentity(account))
					deliverAccountIfCurrent(account, callback);
				else
					requestUserInfo(account, allowUserInfoRetry, callback);
			}

			@Override
			public void onError(String reason, String errorMessage)
			{
				postCompletionError(callback, reason, errorMessage);
			}
		});
	}

	/**
	 * If the account changed after requireAccount returned it, starts over through fetchAccount
	 * instead of handing out a replaced account.
	 */
	private void deliverAccountIfCurrent(AuthResult account, CompletionCallback callback)
	{
		if (this.account != account) {
			fetchAccount(callback);
			return;
		}
		postCompletionSuccess(callback, account);
	}

	/**
	 * Example: the server rejects the token with invalid_access_token while allowTokenRefresh is
	 * true; the token is marked expired and ensureAccount runs again, and if a refresh token
	 * exists, requireAccount refreshes it before UserInfo is requested with the new token.
	 */
	private void requestUserInfo(
		AuthResult requestAccount,
		boolean allowTokenRefresh,
		CompletionCallback callback
	)
	{
		final String accessToken = requestAccount.getAccessToken();
		if (TextUtils.isEmpty(accessToken)) {
			postCompletionError(
				callback,
				"missing_access_token",
				"Authorization information does not contain an access token");
			return;
		}
		tokenClient.fetchUserInfo(accessToken, new OAuthClient.Callback<OAuthClient.UserInfo>()
		{
			@Override
			public void onSuccess(OAuthClient.UserInfo info)
			{
				try {
				// The user id comes from an earlier UserInfo response, as set in
				// buildAccountFromUserInfo. If it is empty, any user id is accepted.
				final String expectedSubject = requestAccount.getUserId();
				if (!TextUtils.isEmpty(expectedSubject) && !TextUtils.equals(expectedSubject, info.getUserId())) {
					postCompletionError(
						callback,
						"userinfo_account_mismatch",
						provider.getDisplayName() + " UserInfo belongs to a different account");
					return;
				}
				// Committed against requestAccount, so a refresh that landed while UserInfo was
				// loading fails here with userinfo_update_rejected instead of overwriting the
				// newer tokens.
				final AuthResult exact = commitAccountUpdate(
					requestAccount,
					buildAccountFromUserInfo(requestAccount, info));
				if (exact == null) {
					postCompletionError(
						callback,
						"userinfo_update_rejected",
						"Authorization changed or refreshed UserInfo could not be saved");
					return;
				}
				// Unlike completeAuthorization, fetchAccount requires a complete identity and
				// fails when the provider still returns too little.
				if (!authRequestBuilder.getProviderConfig().hasCompleteIdentity(exact)) {
					postCompletionError(
						callback,
						"incomplete_user_info",
						provider.getDisplayName() + " did not return a complete account identity");
					return;
				}
				postCompletionSuccess(callback, exact);
				} catch (Exception e){
				LOG.info("Exception on requestCompleteUserInfo-fetchUserInfo-success; ex = " + e.getMessage());
			}
			}

			@Override
			public void onError(String reason, String errorMessage)
			{
				// Only this reason triggers a refresh, and only when the pass allows it.
				if (allowTokenRefresh && "invalid_access_token".equals(reason)) {
					invalidateAccessToken(accessToken);
					ensureAccount(callback, false);
					return;
				}
				postCompletionError(callback, reason, errorMessage);
			}
		});
	}

	/**
	 * Yields an account whose access token is valid for more than a minute, refreshing it first
	 * when needed; without a refresh, the result is delivered synchronously on the calling thread.
	 */
	private void requireAccount(AuthResultCallback callback)
	{
		if (callback == null)
			throw new IllegalArgumentException("callback must not be null");
		if (closed) {
			deliverError(callback, "manager_closed", "Cloud authorization manager is closed");
			return;
		}
		final AuthResult current = this.account;
		if (current == null) {
			deliverError(
				callback,
				"no_account_error",
				"No authorized account is available; open the authorization screen");
			return;
		}
		if (!isAccessTokenExpired(current)) {
			deliverAccount(callback, current);
			return;
		}
		if (TextUtils.isEmpty(current.getRefreshToken())) {
			deliverError(
				callback,
				"no_refresh_token",
				"Access token expired and no refresh token is available; authorize again");
			return;
		}
		refreshAccessToken(current, callback);
	}

	/**
	 * Rechecks the account before the call and again in each response: if another refresh or
	 * authorization replaced the snapshot, it starts over with requireAccount, which then works
	 * from the newer account.
	 */
	private void refreshAccessToken(AuthResult snapshot, AuthResultCallback callback)
	{
		if (account != snapshot) {
			requireAccount(callback);
			return;
		}
		tokenClient.refreshAccessToken(
			authRequestBuilder.getClientId(),
			authRequestBuilder.getClientSecret(),
			snapshot.getRefreshToken(),
			new OAuthClient.Callback<OAuthClient.Token>()
			{
				@Override
				public void onSuccess(OAuthClient.Token token)
				{
					try {
					if (account != snapshot) {
						requireAccount(callback);
						return;
					}
					// The refreshed account keeps the snapshot's identity fields; only the access
					// token, refresh token, expiry and scopes change.
					final AuthResult refreshed = snapshot.toBuilder()
						.setAccessToken(token.getAccessToken())
						.setRefreshToken(token.getRefreshToken())
						.setExpiresAt(token.getExpiresAt())
						.setScopes(token.scopesOrDefault(snapshot.getScopes()))
						.build();
					final AuthResult committed = commitAccountUpdate(snapshot, refreshed);
					// commitAccountUpdate returns null both when the account changed and when
					// saving failed; either case is reported as local_storage_error.
					if (committed == null)
						deliverError(
							callback,
							"local_storage_error",
							"Failed to save refreshed authorization information");
					else
						deliverAccount(callback, committed);
					} catch (Exception e){
					LOG.info("Exception on refreshAccessToken-ResultCallback-success; ex = " + e.getMessage());
				}
				}

				@Override
				public void onError(String reason, String errorMessage)
				{
					if (account != snapshot) {
						requireAccount(callback);
						return;
					}
					// invalid_grant means the refresh token itself was rejected, so the account is
					// dropped and the user must authorize again; other errors keep it for a later
					// attempt.
					if ("invalid_grant".equals(reason))
						clearAccountIfCurrent(snapshot);
					deliverError(callback, reason, errorMessage);
				}
			});
	}

	/**
	 * Returns the first provider in enum order whose redirect matches, or null when none matches
	 * or the URI is null.
	 */
	static CloudProvider providerForUri(Uri uri)
	{
		if (uri == null)
			return null;
		for (CloudProvider provider : CloudProvider.values()) {
			if (OAuthConfig.matchesRedirect(provider, uri))
				return provider;
		}
		return null;
	}

	/**
	 * Sets the expiry of the current account to 0 when its access token equals the given one, so
	 * the next requireAccount refreshes it. Returns true when the token is current, whether it was
	 * already expired or just marked, and false for any other token, after close, or on an
	 * exception.
	 */
	public synchronized boolean invalidateAccessToken(String accessToken)
	{
		try {
			final AuthResult current = this.account;
			if (closed || current == null || TextUtils.isEmpty(accessToken)
				|| !TextUtils.equals(current.getAccessToken(), accessToken))
				return false;
			if (isAccessTokenExpired(current))
				return true;
			final AuthResult expired = current.toBuilder().setExpiresAt(0L).build();
			this.account = expired;
			if (persistTokens && !accountStorage.save(expired))
				LOG.error("Failed to persist access token invalidation");
			return true;
		} catch (Exception e){
			LOG.error("Exception on invalidateAccessToken, ex = " + e.getMessage());
			return false;
		}
	}

	// Tokens count as expired one minute before their actual expiry
	private boolean isAccessTokenExpired(AuthResult account)
	{
		// Example: a token with expiresAt 1,000,000 counts as expired from time 940,000 on; an
		// empty access token counts as expired whatever its expiry.
		return TextUtils.isEmpty(account.getAccessToken())
			|| System.currentTimeMillis() >= account.getExpiresAt() - 60_000L;
	}

	/**
	 * Compare-and-set on the account reference: returns null and changes nothing when closed, when
	 * the current account is not expectedAccount, or when persisting fails, so memory and storage
	 * do not diverge here.
	 */
	private synchronized AuthResult commitAccountUpdate(
		AuthResult expectedAccount,
		AuthResult updatedAccount
	)
	{
		if (closed || account != expectedAccount) {
			LOG.warn("Authorization changed; ignoring stale account data");
			return null;
		}
		if (persistTokens && !accountStorage.save(updatedAccount)) {
			LOG.error("Failed to persist updated authorization information");
			return null;
		}
		account = updatedAccount;
		return updatedAccount;
	}

	/**
	 * Does nothing if the account was replaced meanwhile, so a rejected old refresh token cannot
	 * wipe a newer authorization.
	 */
	private synchronized void clearAccountIfCurrent(AuthResult expectedAccount)
	{
		if (account == expectedAccount) {
			account = null;
			if (persistTokens)
				accountStorage.clear();
		}
	}

	/**
	 * Each identity field takes the UserInfo value when it is non-empty and keeps the old value
	 * otherwise; emailVerified comes from UserInfo only when UserInfo supplied an email. Tokens
	 * are untouched.
	 */
	private static AuthResult buildAccountFromUserInfo(AuthResult account, OAuthClient.UserInfo userInfo)
	{
		final boolean hasEmail = !TextUtils.isEmpty(userInfo.getEmail());
		return account.toBuilder()
			.setUserId(firstNonEmpty(userInfo.getUserId(), account.getUserId()))
			.setEmail(firstNonEmpty(userInfo.getEmail(), account.getEmail()))
			.setEmailVerified(hasEmail ? userInfo.isEmailVerified() : account.isEmailVerified())
			.setName(firstNonEmpty(userInfo.getName(), account.getName()))
			.setGivenName(firstNonEmpty(userInfo.getGivenName(), account.getGivenName()))
			.setFamilyName(firstNonEmpty(userInfo.getFamilyName(), account.getFamilyName()))
			.setPictureUrl(firstNonEmpty(userInfo.getPictureUrl(), account.getPictureUrl()))
			.setLocale(firstNonEmpty(userInfo.getLocale(), account.getLocale()))
			.build();
	}

	private static String firstNonEmpty(String value, String fallback)
	{
		return TextUtils.isEmpty(value) ? fallback : value;
	}

	/**
	 * Accounts match only when both have the same non-empty user id; two empty ids do not count as
	 * a match.
	 */
	private static boolean isSameAccount(AuthResult account1, AuthResult account2)
	{
		return account1 != null && account2 != null
			&& !TextUtils.isEmpty(account1.getUserId())
			&& !TextUtils.isEmpty(account2.getUserId())
			&& TextUtils.equals(account1.getUserId(), account2.getUserId());
	}

	/**
	 * Builds the S256 challenge: unpadded base64url of the SHA-256 of the verifier's ASCII bytes,
	 * which is 43 characters for the 32-byte hash.
	 */
	private static String codeChallenge(String codeVerifier)
	{
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is unavailable", e);
		}
	}

	/**
	 * The flags keep the output URL-safe, unpadded and on one line, so it can go into a query
	 * parameter unchanged.
	 */
	private String randomToken(int byteCount)
	{
		final byte[] bytes = new byte[byteCount];
		secureRandom.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private static String messageOr(Exception e, String fallback)
	{
		return (e.getMessage() != null) ? e.getMessage() : fallback;
	}

	/**
	 * postError and postCompletionError pass messages through here, so the host never receives a
	 * null error message.
	 */
	private static String orUnknownError(String errorMessage)
	{
		return (errorMessage != null) ? errorMessage : "Unknown error";
	}

	private void notifyAuthorized()
	{
		postToCallback(this::dispatchAuthorized);
	}

	private void notifyError(AuthorizationResult result, String reason, String errorMessage)
	{
		postError(result, reason, errorMessage);
	}

	private void postOpenAuthorizationPage(Uri uri, String state)
	{
		postToCallback(() -> openAuthorizationPage(uri, state));
	}

	private void postError(AuthorizationResult result, String reason, String errorMessage)
	{
		final String safeMessage = orUnknownError(errorMessage);
		postToCallback(() -> dispatchError(result, reason, safeMessage));
	}

	private void postCompletionSuccess(CompletionCallback callback, AuthResult account)
	{
		postToCallback(() -> deliverCompletionSuccess(callback, account));
	}

	private void postCompletionError(CompletionCallback callback, String reason, String errorMessage)
	{
		final String safeMessage = orUnknownError(errorMessage);
		postToCallback(() -> deliverCompletionError(callback, reason, safeMessage));
	}

	/**
	 * Checks closed twice: here to avoid queuing, and again in runIfOpen, because close may run
	 * after the task is queued but before it executes.
	 */
	private void postToCallback(Runnable callback)
	{
		if (closed)
			return;
		try {
			callbackExecutor.execute(() -> runIfOpen(callback));
		} catch (RejectedExecutionException e) {
			LOG.warn("Authorization callback executor rejected delivery", e);
		}
	}

	private void runIfOpen(Runnable callback)
	{
		if (!closed)
			callback.run();
	}

	/**
	 * Runs on the callback executor; an exception from the host counts as a false return, which
	 * clears the pending state and reports NoBrowser.
	 */
	private void openAuthorizationPage(Uri uri, String state)
	{
		boolean opened = false;
		try {
			opened = callback.openAuthorizationPage(uri);
		} catch (RuntimeException e) {
			LOG.error("Authorization page callback failed", e);
		}
		if (!opened) {
			stateStore.clearIfStateMatches(state);
			postError(
				AuthorizationResult.NoBrowser,
				"browser_not_found",
				"No browser can open the authorization page");
		}
	}

	private void dispatchAuthorized()
	{
		callback.onAuthorized();
	}

	private void dispatchError(AuthorizationResult result, String reason, String errorMessage)
	{
		callback.onError(result, reason, errorMessage);
	}

	private static void deliverCompletionSuccess(CompletionCallback callback, AuthResult account)
	{
		callback.onSuccess(account);
	}

	private static void deliverCompletionError(CompletionCallback callback, String reason, String errorMessage)
	{
		callback.onError(reason, errorMessage);
	}

	/**
	 * Runs synchronously on the current thread; only the host-facing callbacks go through the
	 * callback executor.
	 */
	private void deliverAccount(AuthResultCallback callback, AuthResult account)
	{
		callback.onSuccess(account);
	}

	private void deliverError(AuthResultCallback callback, String reason, String errorMessage)
	{
		callback.onError(reason, errorMessage);
	}
}
