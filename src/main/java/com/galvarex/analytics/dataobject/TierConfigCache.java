/*
 * An empty serializable class with no fields or methods.
 */
package com.galvarex.analytics.dataobject;

import java.io.Serializable;

public class TierConfigCache implements Serializable 
{
}
