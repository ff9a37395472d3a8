// Stand-in for Firebase Realtime Database's DatabaseError (not served); the in-memory database
// never fails, so no instance is made.
package com.google.firebase.database;

public class DatabaseError {
}
