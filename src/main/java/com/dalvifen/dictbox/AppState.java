package com.dalvifen.dictbox;

/** The application's state object; DictBoxApp only holds a field of it. */
public class AppState {
}
