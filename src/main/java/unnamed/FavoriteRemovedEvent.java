package unnamed;

/**
 * Posted after favourites were removed.
 */
public class FavoriteRemovedEvent {
}
