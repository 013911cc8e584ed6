package unnamed;

/**
 * Told when the reader picks a neighbouring article in the article navigation panel.
 */
public interface ArticleNavigationListener {
    void onArticleSelected(EpubResource article);
}
