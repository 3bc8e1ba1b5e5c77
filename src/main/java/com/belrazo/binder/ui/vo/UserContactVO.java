/*
 * Parcelable value object that adds no fields or methods to EntityVO.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

@Parcel
public class UserContactVO extends EntityVO {
}
