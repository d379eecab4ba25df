/*
 * Empty base class with no fields or methods; ExtendedModel extends it.
 */
package com.zendarel.sharkbrowser.module.base;

public class BaseModel {
}
