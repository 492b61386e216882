/*
 * Subclass of EntryActivity that adds no members, so it behaves exactly as its parent.
 */
package com.dranorix.unit.bjut.wxapi;

public class WXEntryActivity extends EntryActivity {

}
