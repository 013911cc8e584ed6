package unnamed;

/**
 * Обработчик постраничной прокрутки
 */
public interface ScrollStateListener {

    /**
     * Уведомление о новом положении прокрутки
     */
    void onScrollPositionChanged(int newX, int newY);

	/**
	 * Queried for the current state, unlike the position notification above.
	 */
	boolean isPagingEnabled();
}
