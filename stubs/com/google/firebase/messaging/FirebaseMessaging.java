// Stand-in for Firebase Cloud Messaging, which needs the app's Firebase project: keeps the topics
// that this app subscribed to, and sends no message.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {

  private static final FirebaseMessaging instance = new FirebaseMessaging();

  public final Set<String> subscribedTopics = new CopyOnWriteArraySet<>();

  /**
   * Works without FirebaseApp, unlike Firebase, which then throws.
   */
  public static FirebaseMessaging getInstance() {
    return instance;
  }

  public Task<Void> subscribeToTopic(String topic) {
    subscribedTopics.add(topic);
    return Tasks.forResult(null);
  }
}
