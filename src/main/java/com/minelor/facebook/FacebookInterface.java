/*
 * Connects game code to the Facebook Android SDK through static entry points, and reports every
 * outcome back through the native handleFacebookResult as a request string, one of the integer
 * error codes and optional data. Each public method either answers at once on the caller's thread
 * or posts an *Inner method to the main activity's UI thread, where that method starts a login, a
 * Graph request or a dialog. All login and dialog callbacks register on the single shared
 * callback_manager, so the host activity must pass its onActivityResult calls into
 * handleActivityResult before any of those callbacks can fire. initFacebookSdk must run before the
 * other methods touch LoginManager or AccessToken.
 */
package com.minelor.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.minelor.googleplay.GameAppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookInterface {
    private static final String TAG = "FBInterface" ;

    // request string
    private static final String FB_LOGIN = "FACEBOOK_LOGIN";
    private static final String FB_LOGOUT = "FACEBOOK_LOGOUT";
    private static final String FB_SWITCHUSER = "FACEBOOK_SWITCHUSER";
    private static final String FB_GRANT_PERMISSION = "FACEBOOK_GRANT_PERMISSION";
    private static final String FB_GET_USER_INFO = "FACEBOOK_GET_USER_INFO";
    private static final String FB_SHARE = "FACEBOOK_SHARE";
    /**
     * This is not a request string: it is the only content_type value shareInner accepts, and any
     * other value is answered with FB_ERROR_PARAMS_ERROR.
     */
    private static final String FB_SHARE_LINKS = "links";
    private static final String FB_GET_FRIENDS_IN_GAME = "FACEBOOK_GET_FRIENDS_IN_GAME";
    private static final String FB_SEND_GAME_REQUEST = "FACEBOOK_SEND_GAME_REQUEST";
    private static final String FB_GET_INVITABLE_FRIENDS = "FACEBOOK_GET_INVITABLE_FRIENDS";
    /**
     * Graph API path queried by getInvitableFriendsInner, not a tag sent to the native side.
     */
    private static final String INVITABLE_FRIENDS = "/me/invitable_friends";
    private static final String FB_INVITE_FRIENDS = "FACEBOOK_INVITE_FRIENDS";

    // error codes
    private static int FB_ERROR_NO_ERROR = 0;
    /**
     * These codes go to the native side as resultCode, so the receiving code must read 0 to 4 with
     * the same meanings; nothing in this class reassigns them.
     */
    private static int FB_ERROR_USER_CANCELLED = 1;
    private static int FB_ERROR_NEED_LOGIN = 2;
    private static int FB_ERROR_PARAMS_ERROR = 3;
    private static int FB_ERROR_OTHER_ERROR = 4;

    /**
     * Created once at class load and shared by every login, invite, game request and share
     * callback, so each registerCallback below routes through this one manager.
     */
    private static final CallbackManager callback_manager = CallbackManager.Factory.create();

    /**
     * Uses the application context from GameAppInfo, so initialization does not hold on to an
     * activity.
     */
    public static void initFacebookSdk() {
        FacebookSdk.sdkInitialize(GameAppInfo.getAppContext()) ;
    }
    /**
     * When a current token already exists, success is reported synchronously on the caller's
     * thread and no UI is shown; otherwise the result arrives later from the login callback on the
     * UI thread.
     */
    public static void login() {
        // check already login
        if(checkLogin()) {
            Log.d(TAG, "already login");
            handleFacebookResult(FB_LOGIN, FB_ERROR_NO_ERROR, null);
        } else {
            GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // log in
                    loginInner(GameAppInfo.getMainActivity());
                }
            });
        }
    }

    /**
     * SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web dialog.
     * Success, cancel and error map to codes 0, 1 and 4 under FB_LOGIN. All login paths register
     * on the same LoginManager and callback_manager, so the callback registered most recently
     * decides which request string the next login result is reported under.
     */
    private static void loginInner(Activity activity) {
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.SSO_WITH_FALLBACK);
        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "login facebook ok!");
                handleFacebookResult(FB_LOGIN, FB_ERROR_NO_ERROR, null);
            }

            @Override
            public void onCancel() {
                // user cancelled the login
                Log.d(TAG, "login facebook cancelled!");
                handleFacebookResult(FB_LOGIN, FB_ERROR_USER_CANCELLED, null);
            }

            @Override
            public void onError(FacebookException e) {
                // login error
                Log.d(TAG, "login face book error:" + e.toString());
                handleFacebookResult(FB_LOGIN, FB_ERROR_OTHER_ERROR, null);
            }
        });

        // A publish login takes only publish scopes; the SDK rejects read permissions passed to
        // logInWithPublishPermissions, so this list must hold nothing but publish_actions-style
        // scopes.
        List<String> permission_list = new ArrayList<>();
        permission_list.add("publish_actions") ;
        LoginManager.getInstance().logInWithPublishPermissions(activity, permission_list);
    }

    /**
     * When there is no token it only logs; otherwise it clears the SDK session. Neither branch
     * reports anything to the native side.
     */
    public static void logout() {
        if(!checkLogin()) {
            Log.d(TAG, "already logout!");
            return;
        } else {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Unlike login, this does not check for an existing token first, because switchuserInner logs
     * out anyway before prompting.
     */
    public static void switchuser() {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // log in
                switchuserInner(GameAppInfo.getMainActivity());
            }
        });
    }

    /**
     * The current session is cleared first, and SUPPRESS_SSO skips the installed app and forces
     * the web login dialog, so the user can type in a different account instead of being signed
     * straight back in. Results are tagged FB_SWITCHUSER, and email is requested as a read
     * permission.
     */
    private static void switchuserInner(Activity activity) {
        // logout first
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().setLoginBehavior(LoginBehavior.SUPPRESS_SSO);
        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "login facebook ok!");
                handleFacebookResult(FB_SWITCHUSER, FB_ERROR_NO_ERROR, null);
            }

            @Override
            public void onCancel() {
                // user cancelled the login
                Log.d(TAG, "login facebook cancelled!");
                handleFacebookResult(FB_SWITCHUSER, FB_ERROR_USER_CANCELLED, null);
            }

            @Override
            public void onError(FacebookException e) {
                // login error
                Log.d(TAG, "login face book error:" + e.toString());
                handleFacebookResult(FB_SWITCHUSER, FB_ERROR_OTHER_ERROR, null);
            }
        });

        List<String> permission_list = new ArrayList<>();
        permission_list.add("email") ;
        LoginManager.getInstance().logInWithReadPermissions(activity, permission_list);
    }

    /**
     * Without a token it replies FB_ERROR_NEED_LOGIN synchronously and starts no request.
     */
    public static void getUserInfo() {
        if(!checkLogin()) {
            Log.d(TAG, "get uesr info need login!");
            handleFacebookResult(FB_GET_USER_INFO, FB_ERROR_NEED_LOGIN, null);
            return;
        }

        GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // get user info in inner function
                getUserInfoInner();
            }
        });
    }

    /**
     * Builds a /me request with the current token. The callback branches on response.getError()
     * and on success sends the raw response text, not the parsed JSONObject, so the native side
     * receives a JSON string.
     */
    private static void getUserInfoInner() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if(error != null) {
                            Log.d(TAG, "get user info error: " + error.toString());
                            handleFacebookResult(FB_GET_USER_INFO, FB_ERROR_OTHER_ERROR, null);
                        } else {
                            Log.d(TAG, "get user info success: " + response.getRawResponse());
                            handleFacebookResult(FB_GET_USER_INFO, FB_ERROR_NO_ERROR, response.getRawResponse());
                        }
                    }
                }) ;

        // The fields parameter limits the Graph reply to id, name and picture; add a field here if
        // the native side needs more.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns the token string, or null when checkLogin finds no current token.
     */
    public static String getAccessToken() {
        if(!checkLogin()) {
            return null ;
        } else {
            return AccessToken.getCurrentAccessToken().getToken() ;
        }
    }

    /**
     * Without a token it replies FB_ERROR_NEED_LOGIN at once; otherwise the Graph query runs from
     * the UI thread.
     */
    public static void getInvitableFriends() {
        if(!checkLogin()) {
            Log.d(TAG, "need login");
            handleFacebookResult(FB_GET_INVITABLE_FRIENDS, FB_ERROR_NEED_LOGIN, null);
            return;
        }

        GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                getInvitableFriendsInner();
            }
        });
    }

    /**
     * The callback always reports FB_ERROR_NO_ERROR with the raw response text and does not branch
     * on response.getError(), so the native side gets whatever body the Graph call returned.
     */
    private static void getInvitableFriendsInner() {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), INVITABLE_FRIENDS,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "invitable friends: " + response.getRawResponse());
                        handleFacebookResult(FB_GET_INVITABLE_FRIENDS, FB_ERROR_NO_ERROR, response.getRawResponse());
                    }
                });
        request.executeAsync();
    }

    /**
     * A null link URL is answered synchronously with FB_ERROR_PARAMS_ERROR. A null preview image
     * URL is passed through unchanged. The parameters are copied into final locals so the
     * anonymous Runnable can capture them.
     */
    public static void inviteFriends(String app_link_url, String preview_image_url) {
        if(app_link_url == null) {
            handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_PARAMS_ERROR, null);
        } else {
            // invite friends in main thread
            final String app_link = app_link_url;
            final String preview_image_url_final = preview_image_url ;
            GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    inviteFriendsInner(app_link, preview_image_url_final);
                }
            });
        }
    }

    /**
     * When AppInviteDialog.canShow() reports that the dialog cannot be shown on this device, the
     * method replies with code 4 and no dialog opens. On success the result's data Bundle itself
     * is sent as data, not a string.
     */
    private static void inviteFriendsInner(String app_link_url, String preview_image_url) {
        if(AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(app_link_url).setPreviewImageUrl(preview_image_url).build() ;
            AppInviteDialog invite_dialog = new AppInviteDialog(GameAppInfo.getMainActivity()) ;
            invite_dialog.registerCallback(callback_manager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    Log.d(TAG, "invite success: " + result.getData().toString());
                    handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_NO_ERROR, result.getData());
                }

                @Override
                public void onError(FacebookException e) {
                    // invite error
                    Log.d(TAG, "invite failed: " + e.toString());
                    handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_OTHER_ERROR, null);
                }

                @Override
                public void onCancel() {
                    // user cancelled the invite
                    Log.d(TAG, "invite cancelled!");
                    handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_USER_CANCELLED, null);
                }
            });
            invite_dialog.show(content);
        } else {
            handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_OTHER_ERROR, null);
        }
    }

    /**
     * There is no login check here, because getFriendsInGameInner falls back to a login when the
     * permission is missing.
     */
    public static void getFriendsInGame() {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // get friends
                getFriendsInGameInner();
            }
        });
    }

    /**
     * checkPermission is false both with no token and with a token lacking user_friends. In either
     * case this starts a read-permission login for user_friends, and its success callback
     * continues with the friends query, so one call can show a login UI and then run the Graph
     * request.
     */
    private static void getFriendsInGameInner() {
        // check permission, user_friends permission is needed
        if(checkPermission("user_friends")) {
            getFriendsInGameInnerWithoutPermissionCheck();
        } else {
            LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // get friends in game without permission check
                    Log.d(TAG, "login facebook ok!");
                    getFriendsInGameInnerWithoutPermissionCheck();
                }

                @Override
                public void onCancel() {
                    // user cancelled the login
                    Log.d(TAG, "login facebook cancelled!");
                    handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_USER_CANCELLED, null);
                }

                @Override
                public void onError(FacebookException e) {
                    // login error
                    Log.d(TAG, "login face book error:" + e.toString());
                    handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_OTHER_ERROR, null);
                }
            });

            List<String> permission_list = new ArrayList<>();
            permission_list.add("user_friends");
            LoginManager.getInstance().logInWithReadPermissions(GameAppInfo.getMainActivity(), permission_list);
        }
    }

    // get friend in game without permission check, should be called in main thread
    private static void getFriendsInGameInnerWithoutPermissionCheck() {
        // newMyFriendsRequest queries the current user's friends who also use this app. The raw
        // response text is sent with code 0; the parsed JSONArray is not used.
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response) {
                        Log.d(TAG, "get friends respons: " + response.getRawResponse());
                        handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_NO_ERROR, response.getRawResponse());
                    }
                });

        Bundle parameters = new Bundle();
        // picture.width(80).height(80) is a Graph field expansion that asks for the profile
        // picture sized to 80 by 80 pixels.
        parameters.putString("fields", "id,name,link,picture.width(80).height(80)"); // 80*80 pixel picture
        request.setParameters(parameters);
        request.executeAsync();
    }
    /**
     * Without a token it returns after logging, and the native side receives no result for this
     * request. The arguments are copied into finals for the Runnable.
     */
    public static void sendGameRequest(String user_id, String action, String object_id, String message, String title) {
        if (!checkLogin()) {
            Log.d(TAG, "need login");
            return;
        }
        final String _user_id = user_id ;
        final String _action = action ;
        final String _object_id = object_id ;
        final String _message = message ;
        final String _title = title ;
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                sendGameRequestInner(_user_id, _action, _object_id, _message, _title);
            }
        });
    }

    /**
     * The action match is exact and case-sensitive. For example, "askfor" gives ASKFOR and the
     * request carries object_id, while "Send" or "gift" leave action_type null. A null action_type
     * builds a plain request with only recipient, title and message, and object_id is ignored.
     */
    private static void sendGameRequestInner(String user_id, String action, String object_id, String message, String title) {
        GameRequestContent.ActionType action_type = null ;
        if(action.equals("send")) {
            action_type = GameRequestContent.ActionType.SEND ;
        } else if(action.equals("askfor")){
            action_type = GameRequestContent.ActionType.ASKFOR ;
        } else if(action.equals("turn")) {
            action_type = GameRequestContent.ActionType.TURN ;
        }

        GameRequestContent content ;
        if(action_type == null) {
            content = new GameRequestContent.Builder()
                .setTo(user_id)
                .setTitle(title)
                .setMessage(message)
                .build() ;
        } else {
            content = new GameRequestContent.Builder()
                    .setTo(user_id)
                    .setActionType(action_type)
                    .setObjectId(object_id)
                    .setTitle(title)
                    .setMessage(message)
                    .build();
        }
        // A successful dialog result still needs a request id; without one the request is reported
        // as code 4, with no id sent.
        GameRequestDialog request_dialog = new GameRequestDialog(GameAppInfo.getMainActivity()) ;
        request_dialog.registerCallback(callback_manager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Log.d(TAG, "send request success: " + result.getRequestId());
                if(result.getRequestId() != null) {
                    handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_NO_ERROR, result.getRequestId());
                } else {
                    handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_OTHER_ERROR, null);
                }
            }

            @Override
            public void onError(FacebookException e) {
                // request error
                Log.d(TAG, "send request error: " + e.toString());
                handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_OTHER_ERROR, null);
            }

            @Override
            public void onCancel() {
                // user cancelled the request
                Log.d(TAG, "send request cancelled!");
                handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_USER_CANCELLED, null);
            }
        });
        // canShow checks this specific content. When it fails the dialog is never opened and the
        // reply is code 4, so the registered callback does not fire.
        if(request_dialog.canShow(content)) {
            request_dialog.show(content);
        } else {
            handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_OTHER_ERROR, null);
        }
    }

    /**
     * There is no login check; the ShareDialog handles the account itself. params is read later on
     * the UI thread, so the caller should not change the Bundle after this call.
     */
    public static void share(String content_type, Bundle params) {
        final String _content_type = content_type ;
        final Bundle _params = params ;
        // share in main thread
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                shareInner(_content_type, _params);
            }
        });
    }

    /**
     * A success carrying a post id is reported as 0 with that id. A success with no id is reported
     * as cancelled, code 1, the same as onCancel.
     */
    private static void shareInner(String content_type, Bundle params) {
        ShareDialog share_dialog = new ShareDialog(GameAppInfo.getMainActivity()) ;
        share_dialog.registerCallback(callback_manager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "share success\u951f\u65a4\u62f7 " + result.getPostId());
                if(result.getPostId() != null) {
                    handleFacebookResult(FB_SHARE, FB_ERROR_NO_ERROR, result.getPostId());
                } else {
                    // no post id returned, report as cancelled
                    handleFacebookResult(FB_SHARE, FB_ERROR_USER_CANCELLED, null);
                }
            }

            @Override
            public void onError(FacebookException e) {
                // share error
                Log.d(TAG, "share failed: " + e.toString());
                handleFacebookResult(FB_SHARE, FB_ERROR_OTHER_ERROR, null);
            }

            @Override
            public void onCancel() {
                // user cancelled the share
                Log.d(TAG, "share cancelled!");
                handleFacebookResult(FB_SHARE, FB_ERROR_USER_CANCELLED, null);
            }
        });

        // Values are read from the Bundle by the fixed keys TITLE, DESCRIPTION, URL, IMAGE and
        // CAPTION. A missing key yields null rather than an error at this point.
        if(content_type.equals(FB_SHARE_LINKS)) {
            // share link
            String title = params.getString("TITLE") ;
            String description = params.getString("DESCRIPTION") ;
            String url = params.getString("URL") ;
            String image = params.getString("IMAGE") ;
            String caption = params.getString("CAPTION") ;

            // Uri.parse throws on a null string, so a missing URL or IMAGE key lands in the catch
            // and is reported as code 4 instead of crashing the UI thread. The catch also covers
            // builder and show failures.
            try {
                ShareLinkContent share_content = new ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(description)
                        .setContentUrl(Uri.parse(url))
                        .setContentCaption(caption)
                        .setImageUrl(Uri.parse(image))
                        .build() ;
                share_dialog.show(share_content);
            } catch (Exception ex) {
                Log.e(TAG, "share link failed:" + ex.getMessage()) ;
                handleFacebookResult(FB_SHARE, FB_ERROR_OTHER_ERROR, null);
            }
        } else {
            Log.d(TAG, "param error!");
            handleFacebookResult(FB_SHARE, FB_ERROR_PARAMS_ERROR, null);
        }
    }

    /**
     * The host activity must call this from its onActivityResult. Without it, none of the login,
     * invite, game request or share callbacks in this class ever run, and the native side waits
     * with no reply.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // process callback manager
        callback_manager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only checks that a current token object exists; expiry is not checked, so a stale token
     * still counts as logged in.
     */
    public static boolean checkLogin() {
        AccessToken access_token = AccessToken.getCurrentAccessToken() ;
        return !(access_token == null) ;
    }

    /**
     * Scans the granted set for an exact match and returns false when there is no token. For
     * example, with {public_profile, email} granted, "user_friends" gives false and "email" gives
     * true. Declined permissions are not in this set.
     */
    public static boolean checkPermission(String scope_name) {
        boolean permission_valid = false ;
        if(checkLogin()) {
            // check granted permissions
            Set<String> granted_permissions = AccessToken.getCurrentAccessToken().getPermissions();
            for (String permission:granted_permissions) {
                if (scope_name.equals(permission)) {
                    permission_valid = true;
                    break;
                }
            }
        }
        return permission_valid ;
    }

    /**
     * An already granted scope is echoed back synchronously with code 0; otherwise a login asking
     * for that scope runs on the UI thread.
     */
    public static void grantPermission(String scope_name) {
        if(checkPermission(scope_name)) {
            handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_NO_ERROR, scope_name);
        } else {
            final String _scope_name = scope_name ;
            GameAppInfo.getMainActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // log in with requested permission
                    grantPermissionInner(_scope_name);
                }
            });
        }
    }

    /**
     * scope_name is captured by the anonymous callback without being declared final, which Java 8
     * allows because it is effectively final. Every outcome echoes scope_name as data. On success,
     * getUserInfo is also called, so the native side receives a second, separate FB_GET_USER_INFO
     * result after the grant result.
     */
    private static void grantPermissionInner(String scope_name) {
        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "login facebook ok!");
                handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_NO_ERROR, scope_name);
                getUserInfo(); // send user info
            }

            @Override
            public void onCancel() {
                // user cancelled the login
                Log.d(TAG, "login facebook cancelled!");
                handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_USER_CANCELLED, scope_name);
            }

            @Override
            public void onError(FacebookException e) {
                // login error
                Log.d(TAG, "login face book error:" + e.toString());
                handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_OTHER_ERROR, scope_name);
            }
        });

        List<String> permission_list = new ArrayList<>();
        permission_list.add(scope_name) ;

        // Only these three names go through a read login. For example, "email" uses
        // logInWithReadPermissions and "publish_actions" uses logInWithPublishPermissions. The SDK
        // refuses a scope passed to the wrong kind of login, so a new read scope must be added to
        // this check.
        if(scope_name.equals("public_profile") || scope_name.equals("user_friends") || scope_name.equals("email")) {
            LoginManager.getInstance().logInWithReadPermissions(GameAppInfo.getMainActivity(), permission_list);
        } else {
            // scopes other than public_profile, user_friends and email are requested as publish permissions
            LoginManager.getInstance().logInWithPublishPermissions(GameAppInfo.getMainActivity(), permission_list);
        }
    }

    /**
     * Implemented in native code through JNI. data is null, a String or a Bundle depending on the
     * request. It is called on the caller's thread for immediate replies and from SDK callbacks
     * otherwise, so the native side must handle both threads.
     */
    private static native void handleFacebookResult(String requestString, int resultCode,
                                                    Object data);
}
