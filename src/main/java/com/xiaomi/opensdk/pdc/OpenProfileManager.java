/*
 * Reads and writes a single profile record (type "fit", id "1") through a SyncFactory bound to an
 * OpenPdcSyncServerAdapter for one fixed app and space. setBirthday and setGender check their
 * argument, build a UserProfile holding just that field and hand it to setProfile. setProfile
 * tries a create and, on an id conflict, merges into the stored record and sends an update with
 * that record's eTag. getUserProfile fetches the record and reads birthday and gender out of its
 * JSON content. Failed results are mapped by error type to UnretriableException,
 * RetriableException or AuthenticationException.
 */
package com.xiaomi.opensdk.pdc;

import com.xiaomi.opensdk.pdc.exception.AuthenticationException;
import com.xiaomi.opensdk.pdc.exception.RetriableException;
import com.xiaomi.opensdk.pdc.exception.UnretriableException;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenProfileManager {

    /**
     * These four constants fix the record's identity, so every call made through this class reads
     * or writes the same record, id "1" of type "fit", in app "sysFit" and space "default".
     */
    private static final String TYPE = "fit";
    private static final String APP_ID = "sysFit";
    private static final String SPACE_ID = "default";
    private static final String RECORD_ID = "1";

    private final OpenPdcSyncServerAdapter mSyncServer;
    private final SyncFactory mSyncFactory;

    public OpenProfileManager(OpenPdcSyncServerAdapter.Environment environment, String clientId, String accessToken) {
        // The adapter is bound to APP_ID and SPACE_ID here, and the factory wraps that same
        // adapter, so every operation it builds targets that app and space.
        mSyncServer = new OpenPdcSyncServerAdapter(environment, clientId, accessToken, APP_ID, SPACE_ID);
        mSyncFactory = new SyncFactory(mSyncServer);
    }

    /**
     * Uploads the profile as a create of the fixed record, with no unique key or parent. When the
     * record exists, it is updated instead: the profile's fields are put over the stored content.
     * A failure with no error type, a JSON error or a SyncException becomes UnretriableException.
     * RetriableException carries the retry time from the result.
     */
    public void setProfile(Profile profile) throws UnretriableException, RetriableException, AuthenticationException {
        try {
            JSONObject fields = profile.toJsonObject();
            UploadOperation.Result result = mSyncFactory.create(TYPE, RECORD_ID, null, null, fields);
            // Only a successful create that reports an ID conflict leads to the merge. The update
            // result then replaces the create result, so the error checks below judge the update.
            if (result.isSuccess() && result.getConflictType() == Constants.ConflictType.ID) {
                SyncRecord stored = result.getConflictRecord();
                for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // Keys absent from fields keep their stored values, so setting only the
                    // birthday leaves a stored gender in place.
                    stored.contentJson.put(key, fields.get(key));
                }
                // The stored eTag taken from the conflict record is sent with the update, tying it
                // to the version the create saw.
                result = mSyncFactory.newUpdateOp(TYPE, RECORD_ID, null, null, stored.contentJson, stored.eTag, null)
                        .execute();
            }
            if (!result.isSuccess()) {
                if (result.getErrorType() == null) {
                    throw new UnretriableException(result.getDescription());
                }

                // Error types other than these three, such as NEED_RESYNC, match no case, and the
                // method returns normally.
                switch (result.getErrorType()) {
                    case UNRETRIABLE_ERROR:
                        throw new UnretriableException(result.getDescription());
                    case RETRIABLE_ERROR:
                        throw new RetriableException(result.getDescription(), result.getRetryTime());
                    case AUTH_FAILED:
                        throw new AuthenticationException();
                }
            }
        } catch (JSONException e) {
            throw new UnretriableException(e);
        } catch (SyncException e) {
            throw new UnretriableException(e);
        }
    }

    public void setBirthday(long birthday) throws UnretriableException, RetriableException, AuthenticationException {
        // Zero and negative values are rejected before any server call.
        if (birthday <= 0) {
            throw new IllegalArgumentException("参数错误，请参考API文档");
        }
        UserProfile profile = new UserProfile();
        profile.birthday = birthday;

        this.setProfile(profile);
    }

    public void setGender(UserProfile.Gender gender) throws UnretriableException, RetriableException,
            AuthenticationException {
        // Any value other than MALE or FEMALE, null included, is rejected.
        if (gender != UserProfile.Gender.MALE && gender != UserProfile.Gender.FEMALE) {
            throw new IllegalArgumentException("参数错误，请参考API文档");
        }
        UserProfile profile = new UserProfile();
        profile.gender = gender;

        this.setProfile(profile);
    }

    public UserProfile getUserProfile() throws UnretriableException, RetriableException, AuthenticationException {
        try {
            FetchRecordOperation.Result result = mSyncFactory.fetchRecord(RECORD_ID);
            if (!result.isSuccess()) {
                if (result.getErrorType() == null) {
                    throw new UnretriableException(result.getDescription());
                }

                switch (result.getErrorType()) {
                    case UNRETRIABLE_ERROR:
                        throw new UnretriableException(result.getDescription());
                    case RETRIABLE_ERROR:
                        throw new RetriableException(result.getDescription(), result.getRetryTime());
                    case AUTH_FAILED:
                        throw new AuthenticationException();
                }
            }

            // A successful fetch that returns no record is still reported as an
            // UnretriableException.
            if (result.getRecord() == null) {
                throw new UnretriableException("SyncException in getProfile(), record not exist.");
            }

            JSONObject contentJson = result.getRecord().contentJson;
            if (contentJson == null) {
                throw new UnretriableException("SyncException in getProfile(), profile not exist.");
            }

            // A JSONException while reading fields becomes UnretriableException, like a failed
            // fetch.
            try {
                return getProfileFromJson(contentJson);
            } catch (JSONException e) {
                throw new UnretriableException(e);
            }

        } catch (SyncException e) {
            throw new UnretriableException(e);
        }
    }

    private UserProfile getProfileFromJson(JSONObject contentJson) throws JSONException {
        UserProfile profile = new UserProfile();
        // Missing keys leave the field at the UserProfile default. The stored gender is an int
        // that getGenderEnum maps back to the enum.
        if (contentJson.has("birthday")) {
            profile.birthday = contentJson.getLong("birthday");
        }

        if (contentJson.has("gender")) {
            profile.gender = profile.getGenderEnum(contentJson.getInt("gender"));
        }
        return profile;
    }
}
