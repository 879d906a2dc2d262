/*
 * Models one alert contact: name, email, phone number and three send flags, plus flags for
 * removal, local-only, sync and dirty state. The name, email and phone setters set dirty only when
 * the value really differs, while the send-flag setters never touch it. readJson and copyFrom both
 * clear dirty first, so after copyFrom the flag tells whether the merge changed one of those three
 * fields. toJson writes the same keys that readJson reads.
 */
package com.evvovio.piper.model;

import android.support.v4.util.ArrayMap;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

import com.evvovio.piper.util.JsonUtils;

public class Contact implements JsonModel {
	private int contactId;
	private String contactIdHash = null;
	private String name = null;
	private String email = null;
	private String phoneNumber = null;;
	private boolean sendEmail = false;
	private boolean sendSms = false;
	private boolean sendCall = false;
	private boolean removed;
	private boolean local;
	private boolean synced;
	private boolean dirty;

	public int getContactId() {
		return contactId;
	}

	public String getContactIdHash() {
		return contactIdHash;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!TextUtils.equals(this.name, name)) {
			setDirty(true);
			this.name = name;
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		if (!TextUtils.equals(this.email, email)) {
			setDirty(true);
			this.email = email;
		}
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		// Separators are stripped before the comparison, so "555-1234" replacing "5551234" is not
		// a change and does not mark the contact dirty.
		if (phoneNumber != null) {
			phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
		}

		if (!TextUtils.equals(this.phoneNumber, phoneNumber)) {
			setDirty(true);
			this.phoneNumber = phoneNumber;
		}
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public boolean isSendSms() {
		return sendSms;
	}

	public void setSendSms(boolean sendSms) {
		this.sendSms = sendSms;
	}

	public boolean isSendCall() {
		return sendCall;
	}

	public void setSendCall(boolean sendCall) {
		this.sendCall = sendCall;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public void readJson(JSONObject json) {
		// Fields are assigned directly rather than through the setters, so reading never marks the
		// contact dirty and the phone number is kept as sent, without separator stripping. Missing
		// string keys become empty strings through optString.
		setDirty(false);
		this.contactId = json.optInt("contact_id");
		this.contactIdHash = json.optString("contact_id_hash");
		this.name = json.optString("name");
		this.email = json.optString("email");
		this.phoneNumber = json.optString("phone_number");

		this.sendEmail = JsonUtils.getBooleanFlag(json, "send_email");
		this.sendSms = JsonUtils.getBooleanFlag(json, "send_sms");
		this.sendCall = JsonUtils.getBooleanFlag(json, "send_call");
	}

	public JSONObject toJson() {
		Map<String, Object> data = new ArrayMap<>(8);
		data.put("contact_id", this.contactId);
		data.put("contact_id_hash", this.contactIdHash);
		data.put("name", this.name);
		data.put("email", this.email);
		data.put("phone_number", this.phoneNumber);
		data.put("send_email", this.sendEmail);
		data.put("send_sms", this.sendSms);
		data.put("send_call", this.sendCall);

		return new JSONObject(data);
	}

	public void copyFrom(Contact src) {
		setDirty(false);
		// A synced contact meeting an unsynced copy only loses its synced flag and keeps its local
		// values. Otherwise every field goes through its setter, and only the name, email and
		// phone copies can set dirty.
		if (isSynced() && !src.isSynced()) {
			setSynced(false);
		} else {
			setEmail(src.getEmail());
			setName(src.getName());
			setPhoneNumber(src.getPhoneNumber());
			setSendEmail(src.isSendEmail());
			setSendCall(src.isSendCall());
			setSendSms(src.isSendSms());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Contact) {
			Contact c = (Contact)o;
			// Null fields on this contact compare as empty strings, so a null name here matches an
			// empty name on the other contact. The id, hash and bookkeeping flags take no part in
			// equality.
			String name = this.name == null ? "" : this.name;

			String email = this.email == null ? "" : this.email;

			String phone = this.phoneNumber == null ? "" : this.phoneNumber;

			return name.equals(c.name) &&
					email.equals(c.email) &&
					phone.equals(c.phoneNumber) &&
					this.sendEmail == c.sendEmail &&
					this.sendCall == c.sendCall &&
					this.sendSms == c.sendSms;
		}

		return false;
	}

	@Override
	public String toString() {
		return getName();
	}
}
