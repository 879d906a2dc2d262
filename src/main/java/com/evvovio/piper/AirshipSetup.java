/*
 * Starts the Urban Airship push SDK for the application. Once the SDK reports it is ready, it
 * creates Android notification channels, installs a notification factory that styles incoming
 * pushes, and turns plugin menus into notification action button groups. The constructor takes the
 * plugin registry, which supplies those menus and receives each option's listener. The context,
 * notification manager and brand colour are read before takeOff so that the ready callback can use
 * them. All channel, factory and plugin work happens inside that callback.
 */
package com.evvovio.piper;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elnotra.piper.plugin.Menu2;
import com.elnotra.piper.plugin.Plugin;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.PushManager;
import com.urbanairship.UAirship;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirshipSetup {

    private static Logger logger = LoggerFactory.getLogger(AirshipSetup.class);

    /**
     * Source of the plugin menus and the place where option listeners are registered; used by both
     * registerPlugins and registerPluginGroup.
     */
    private PluginRegistry pluginLoader;

    public AirshipSetup(PluginRegistry pluginLoader){
        this.pluginLoader=pluginLoader;
    }

    public void initAirship(final Application application, AirshipConfigOptions config){
        final Context context = application.getApplicationContext();

        final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Resolved once here and captured by the callback, which sets it as the accent colour of
        // every notification the factory builds.
        final int piperPrimary = context.getResources().getColor(R.color.piper_primary);


        UAirship.takeOff(application, config, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                logger.info("On AirshipReady Configurator");
                // Notification channels exist only from API 26 (Oreo) on; createChannel repeats
                // this check so it is also safe to call on its own.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    createChannel(notificationManager,"Alarm Notification");
                    createChannel(notificationManager,"Video Download");
                    createChannel(notificationManager,"piper_notification");
                }

                com.urbanairship.push.notifications.DefaultNotificationFactory notificationFactory = new com.urbanairship.push.notifications.DefaultNotificationFactory(context);
                notificationFactory.setColor(piperPrimary);
                notificationFactory.setSmallIconId(R.drawable.ic_notification);
                // Pushes built by this factory are posted to the "Alarm Notification" channel,
                // which is why the channels are created before the factory is set up.
                notificationFactory.setNotificationChannel("Alarm Notification");
                airship.getPushManager().setNotificationFactory(notificationFactory);

                // Runs inside the ready callback because each menu group is added to this
                // airship's push manager.
                registerPlugins(airship);

            }
        });
    }

    /**
     * Creates a channel whose id, visible name and description are all the given string, at
     * default importance. Android keeps an existing channel with the same id instead of
     * duplicating it, so calling this on every start is harmless.
     */
    private void createChannel(NotificationManager notificationManager, String id){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(id);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Registers each menu of each plugin as one action button group. A null or empty plugin list
     * ends at once, and a plugin whose menus are null is skipped.
     */
    protected void registerPlugins(UAirship airship) {
        List<Plugin> plugins = pluginLoader.getPlugins();
        if (plugins == null || plugins.size() == 0) {
            return;
        }

        for (Plugin plugin : plugins) {
            List<Menu2> menuGroups = plugin.getMenus();
            if (menuGroups == null) {
                continue;
            }

            for (Menu2 menuGroup : menuGroups) {
                registerPluginGroup(airship.getPushManager(), menuGroup);
            }
        }
    }

    /**
     * Builds one button group from a menu. Each option becomes a button labelled with the option's
     * label that does not bring the app to the foreground. The same label is the key under which
     * the option's listener, if any, is registered.
     */
    private void registerPluginGroup(PushManager pushManager, Menu2 menuGroup) {
        com.urbanairship.push.notifications.NotificationActionButtonGroup.Builder notificationCategory = new com.urbanairship.push.notifications.NotificationActionButtonGroup.Builder();
        for (Menu2.Option option : menuGroup.getOptions()) {
            com.urbanairship.push.notifications.NotificationActionButton notificationAction = new com.urbanairship.push.notifications.NotificationActionButton.Builder(option.getLabel())
                    .a(option.getPriority())
                    .b(option.getOrder())
                    .setPerformsInForeground(false)
                    .build();
            notificationCategory.addNotificationActionButton(notificationAction);

            if (option.getListener() != null) {
                pluginLoader.registerOptionListener(option.getLabel(), option.getListener());
            }
        }

        logger.debug("registered group: {}", menuGroup.getTitle());
        // The group is stored under the menu title, which is the name a push uses to pick these
        // buttons.
        pushManager.addNotificationActionButtonGroup(menuGroup.getTitle(), notificationCategory.build());
    }
}
