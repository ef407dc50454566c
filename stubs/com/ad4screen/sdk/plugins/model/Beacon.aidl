// Stand-in for the host SDK's declaration of its Beacon parcelable, not the real SDK.
package com.ad4screen.sdk.plugins.model;

parcelable Beacon;
