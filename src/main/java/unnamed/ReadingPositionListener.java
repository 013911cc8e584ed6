package unnamed;

/**
 * Обработчик событий пролистывания и скроллинга
 */
public interface ReadingPositionListener {

    /**
     * Уведомление о наступлении новой позиции
     *
     * @param fragmentNumber номер ресурса, EPUB
     */
    void onReadingPositionChanged(int fragmentNumber, double yPercent, String rangyString);
}
