/*
 * Keeps the contacts read from a JSON array both as a list capped at maxSize and as a lookup by
 * contact id. readJsonArray clears the list and passes each parsed object to putContact, which
 * merges it into an entry with the same id or adds it as new. The id lookup is then rebuilt from
 * the list alone. The changed flag collects whether any merge or addition changed something.
 */
package com.evvovio.piper.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactRegistry implements JsonListModel {
	private static final Logger log = LoggerFactory.getLogger(ContactRegistry.class);

	private final List<Contact> contacts;

	private int maxSize;
	private boolean changed;
	private SparseArray<Contact> contactsById;

	public ContactRegistry(int maxSize) {
		this.maxSize = maxSize;
		changed = false;
		contactsById = new SparseArray<>();
		contacts = new ArrayList<>();
	}

	public Contact getById(int contactId) {
		return contactsById.get(contactId);
	}

	public boolean isEmpty() {
		return contacts.isEmpty();
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	protected void reset() {
		contacts.clear();
		setChanged(false);
	}

	public boolean hasRoom() {
		return contacts.size() < maxSize;
	}

	public void putContact(Contact contact) {
		Contact existing = contactsById.get(contact.getContactId());
		if (existing != null) {
			existing.copyFrom(contact);
			// The flags are OR-ed so that an unchanged contact cannot clear a change already found
			// earlier in the same pass.
			setChanged(isChanged() | existing.isDirty());
		} else {
			contactsById.append(contact.getContactId(), contact);
			setChanged(true);
			existing = contact;
		}

		// Local contacts stay in the id lookup but not in the list, and contacts beyond maxSize
		// are left out of the list.
		if (!existing.isLocal() && hasRoom()) {
			this.contacts.add(existing);
		}
	}

	@Override
	public void readJsonArray(JSONArray contactsArray) {
		reset();
		for (int i = 0; i < contactsArray.length(); ++i) {
			Contact serverContact = new Contact();
			if (contactsArray.optJSONObject(i) != null) {
				serverContact.readJson(contactsArray.optJSONObject(i));
				putContact(serverContact);
			} else {
				log.error("JSON parse error at index {}. value: {}", i, contactsArray.opt(i));
			}
		}

		rebuildContacts();
	}

	private void rebuildContacts() {
		boolean changed = isChanged();
		// A size mismatch means some looked-up contacts were left out of the list, as local or
		// over the cap, and that also counts as a change. After the rebuild those contacts are
		// gone from the lookup too.
		changed |= this.contactsById.size() != this.contacts.size();
		setChanged(changed);
		this.contactsById.clear();
		for (Contact contact : contacts) {
			this.contactsById.append(contact.getContactId(), contact);
		}
	}
}
