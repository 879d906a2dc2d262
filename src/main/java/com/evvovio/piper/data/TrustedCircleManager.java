/*
 * Keeps the Trusted Circle contacts in one ContactRegistry and exposes its list as the stored
 * data. Create, update and delete go to the cloud service. Update and delete mark the registry
 * changed and route their replies through this class's onSuccess, while create has its own
 * callback that adds the new contact. Listeners are notified after replies and right after update
 * and remove are issued.
 */
package com.evvovio.piper.data;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.Contact;
import com.evvovio.piper.model.ContactRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data set holding the Trusted Circle contacts loaded through {@link CloudApiService}.
 */
public class TrustedCircleManager extends CloudRequestDataSet<List<Contact>> implements CloudApiRequest.Callbacks, DataSet<List<Contact>>
{
	private static final Logger logger = LoggerFactory.getLogger(TrustedCircleManager.class);
	
	private final ContactRegistry contacts;
	
	private final CloudApiService cloudService;
	
	public TrustedCircleManager(CloudApiService cloudService)
	{
		super(cloudService.getContacts(), 310 * 1000, 300 * 1000);
		
		this.cloudService = cloudService;
		
		contacts = new ContactRegistry(4);
	}
	
	@Override
	public synchronized void onSuccess(ApiResponse response)
	{
		super.onSuccess(response);
		
		if (response.isOk())
			response.handleArray(contacts);
		else
			logger.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
		
		// Runs for bad responses too, so the registry's current list is stored and listeners are
		// notified either way.
		setData(contacts.getContacts());
		
		notifyDataChanged();
	}
	
	@Override
	protected boolean hasDataChanged()
	{
		return contacts.isChanged() || contacts.isEmpty();
	}
	
	public ContactRegistry getContactRegistry()
	{
		return contacts;
	}
	
	public synchronized void addContact(Contact contact)
	{
		// When the registry has no room the call does nothing and reports nothing.
		if (contacts.hasRoom())
		{
			cloudService.createContact(contact, new CloudApiRequest.Callbacks() {

				@Override
				public void onSuccess(ApiResponse response) {

					if (response.isOk()) {
						Contact c = new Contact();
						response.handleObject(c);
						contacts.putContact(c);
					}

					// Notifies even when the reply isn't OK and nothing was added.
					notifyDataChanged();
				}

				@Override
				public void onError(Exception error) {

					logger.error("error adding Contact to Trusted Circle", error);
				}
			}).execute();
		}
	}
	
	public synchronized void updateContact(Contact contact)
	{
		contact.setSynced(true);
		contacts.setChanged(true);
		
		// Passes this as the callback, so the reply is handled by onSuccess above and parsed as a
		// contact array into the registry.
		cloudService.updateContact(contact, this).execute();
		
		notifyDataChanged();
	}
	
	public synchronized void removeContact(Contact contact)
	{
		// Removed from the local list before the delete is sent, so listeners notified below no
		// longer see it, whatever the server replies.
		contacts.getContacts().remove(contact);

		contact.setLocal(true);
		contact.setRemoved(true);
		contact.setSynced(true);
		contacts.setChanged(true);
		
		cloudService.deleteContact(contact, this).execute();
		
		notifyDataChanged();
	}

	@Override
	public void onServiceUpdated(CloudApiService config)
	{
		setRequest(config.getContacts());
	}
}
