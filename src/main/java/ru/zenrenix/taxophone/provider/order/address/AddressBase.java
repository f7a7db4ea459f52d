/*
 * Abstract base joining Locatable and Titled for the order address types.
 */
package ru.zenrenix.taxophone.provider.order.address;

import ru.zenrenix.taxophone.common.Locatable;
import ru.zenrenix.taxophone.common.Titled;

public abstract class AddressBase implements Locatable, Titled
{
}
