package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Stand-in for the Firebase C++ SDK's listener service: the real FirebaseMessagingService as is. */
public class ListenerService extends FirebaseMessagingService {
}
