/*
 * A card-node list that uses NodeList's push, removal and random draw as they are.
 */
package unnamed;

public final class CardList
extends NodeList
{
}
