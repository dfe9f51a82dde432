/*
 * A news reader screen built in Compose. The activity applies a dark Material theme and hosts
 * ReaderApp, which picks a page from the view model's screen string. Around that page it draws a
 * top bar, a bottom navigation bar on every screen except detail, a progress bar while loading,
 * and an error line with a retry button. All state lives in ReaderViewModel: the pages here only
 * read its lists and flags and report taps back through calls such as open, openCategory, search
 * and toggleSave. DetailPage wraps the article HTML in a styled page and shows it in a WebView
 * with JavaScript, file access, content access and DOM storage turned off.
 */
package net.sybevio.mobile

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

/**
 * Shared palette, used both by the theme in onCreate and directly by the composables below. The
 * detail page CSS repeats Night, TextPrimary, Accent and TextMuted as literal hex values, so
 * changing a colour here does not restyle the article body.
 */
val Night = Color(0xFF0B101B)
val Surface = Color(0xFF151F30)
val Accent = Color(0xFF60B9FF)
val TextPrimary = Color(0xFFF3F7FF)
val TextMuted = Color(0xFF9AACBF)
/**
 * Private, so borders and dividers outside this file cannot use it.
 */
private val Outline = Color(0xFF27364A)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dark theme of the app's colours, so that text with no colour of its own reads light.
        val colors = darkColorScheme(primary = Accent, onPrimary = Night, background = Night, onBackground = TextPrimary, surface = Surface, onSurface = TextPrimary, onSurfaceVariant = TextMuted, outline = Outline)
        setContent { MaterialTheme(colorScheme = colors) { ReaderApp() } }
    }
}

@Composable
fun ReaderApp(model: ReaderViewModel = viewModel()) {
    val context = LocalContext.current
    // Keyed on the model, so initialize runs once for each view model instance rather than on
    // every recomposition, and it receives the current activity context.
    LaunchedEffect(model) { model.initialize(context) }
    // Back is intercepted only on detail and category screens. Detail hands the step to
    // model.back(), and category returns to the explore list. On every other screen the handler is
    // disabled and the system handles back as usual.
    BackHandler(enabled = model.screen == "detail" || model.screen == "category") { if (model.screen == "detail") model.back() else model.explore() }
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().background(Night).statusBarsPadding().padding(horizontal = 20.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF143052)), contentAlignment = Alignment.Center) {
                    Image(painterResource(R.drawable.td_monogram), "Logo EP", Modifier.fillMaxSize().padding(5.dp), contentScale = ContentScale.Fit)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("EXAMPLEPRESS", fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = .7.sp)
                    Text("TECH PREMIUM", color = TextMuted, fontSize = 9.sp, letterSpacing = 2.sp)
                }
                // The search glyph clears the query before calling search(), so any earlier search
                // text is dropped whenever the user enters search from here.
                Text("⌕", Modifier.clip(RoundedCornerShape(12.dp)).background(Surface).clickable { model.query = ""; model.search() }.padding(horizontal = 13.dp, vertical = 5.dp), color = Accent, fontSize = 26.sp)
            }
        },
        bottomBar = {
            if (model.screen != "detail") NavigationBar(containerColor = Color(0xFF111D2D), tonalElevation = 0.dp) {
                val items = listOf("home" to "⌂  Feed", "explore" to "◎  Esplora", "saved" to "☰  Lista")
                items.forEach { (screen, label) ->
                    val selected = model.screen == screen
                    // Icons are left empty because the labels carry their own glyphs. An unknown
                    // screen key in the list would do nothing on tap, because the when has no else
                    // branch.
                    NavigationBarItem(selected = selected, onClick = { when (screen) { "home" -> model.home(); "explore" -> model.explore(); "saved" -> model.saved() } }, icon = {}, label = { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }, colors = NavigationBarItemDefaults.colors(selectedTextColor = Accent, unselectedTextColor = TextMuted, indicatorColor = Color(0xFF1A2637)), alwaysShowLabel = true)
                }
            }
        },
        containerColor = Night
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (model.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Accent)
            // Retry repeats the load for the current screen. Detail and category retry only when
            // selectedArticle or activeCategory is non-null, and there is no branch for "saved",
            // so retry does nothing on that screen.
            model.error?.let { Text(it, Modifier.padding(16.dp), color = Color(0xFFFFA7A7)); TextButton({ when(model.screen){"detail"->model.selectedArticle?.let(model::open); "explore"->model.explore(); "search"->model.search(); "home"->model.home(); "category"->model.activeCategory?.let(model::openCategory)} }) { Text("Riprova") } }
            // A screen value that is not listed here leaves the area below the top bar empty,
            // apart from the progress and error rows.
            when (model.screen) { "home" -> HomePage(model); "explore" -> ExplorePage(model); "search" -> SearchPage(model); "category" -> CategoryPage(model); "detail" -> DetailPage(model); "saved" -> SavedPage(model) }
        }
    }
}


@Composable
private fun HomePage(model: ReaderViewModel) {
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { Eyebrow("IN PRIMO PIANO") }
        // The first article of model.articles becomes the hero. Its fixed key "hero" cannot
        // collide with the section keys, which all start with "heading_" or "section_".
        model.articles.firstOrNull()?.let { item(key = "hero") { HeroArticle(it) { model.open(it) } } }
        item { Spacer(Modifier.height(8.dp)) }
        // The hero article is not repeated in the sections below.
        val heroId = model.articles.firstOrNull()?.id
        model.homeSections.forEach { (category, articles) ->
            val sectionArticles = articles.filter { it.id != heroId }
            if (sectionArticles.isNotEmpty()) {
                // Keys include the category id, so an article listed under two sections gets two
                // distinct keys. LazyColumn throws on duplicate keys.
                item(key = "heading_${category.id}") { Row(Modifier.padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) { Eyebrow(category.name.uppercase()); Spacer(Modifier.weight(1f)); TextButton({ model.openCategory(category) }) { Text("Vedi tutti →", color = Accent) } } }
                items(sectionArticles, key = { "section_${category.id}_${it.id}" }) { ArticleCard(it, category.name, categoryTint(category.id)) { model.open(it) } }
            }
        }
        // The empty message appears only when loading has finished, nothing arrived and there is
        // no error, so it neither flashes during a load nor sits beside the error text.
        if (!model.loading && model.articles.isEmpty() && model.error == null) item { Text("Nessun articolo trovato.", Modifier.padding(20.dp), color = TextMuted) }
    }
}

@Composable
private fun CategoryPage(model: ReaderViewModel) {
    // With no active category the page renders nothing.
    val category = model.activeCategory ?: return
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                TextButton({ model.explore() }) { Text("← Esplora") }
                Eyebrow("SEZIONE")
                Text(category.name, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 33.sp)
                Text("${category.articleCount} articoli · più recenti prima", color = TextMuted, fontSize = 11.sp)
            }
        }
        // Keys are the bare article id, so model.articles must not contain the same id twice here.
        items(model.articles, key = { it.id }) { ArticleCard(it, category.name, categoryTint(category.id)) { model.open(it) } }
    }
}

@Composable
fun HeroArticle(article: Article, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).height(355.dp).clip(RoundedCornerShape(23.dp)).background(Surface).clickable(onClick = onClick)) {
        article.image?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // The gradient goes from faint to opaque, keeping the bottom-aligned white text readable
        // over any image.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x18000000), Color(0x77060B15), Color(0xFF050A15)))))
        Column(Modifier.align(Alignment.BottomStart).padding(22.dp)) {
            Eyebrow("✦ In primo piano")
            Spacer(Modifier.height(10.dp))
            Text(article.title, fontSize = 25.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            Text(article.excerpt, color = Color(0xFFC5D3E4), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))
            // take(10) keeps the first ten characters of the date string, and a shorter string is
            // shown whole.
            Text(article.date.take(10) + "   →", color = TextMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun ArticleCard(article: Article, categoryName: String? = null, tint: Color = Accent, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(width = 108.dp, height = 98.dp).clip(RoundedCornerShape(15.dp)).background(Surface), contentAlignment = Alignment.TopStart) {
            article.image?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The label falls back from the passed name, to the article's first category, to
            // "Tecnologia". Saved and search cards pass no name, so they always use one of the
            // fallbacks.
            val label = categoryName ?: article.categories.firstOrNull()?.name ?: "Tecnologia"
            Text(label.uppercase(), color = tint, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(6.dp))
            Text(article.title, fontSize = 14.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(8.dp))
            Text(article.date.take(10), color = TextMuted, fontSize = 11.sp)
        }
    }
    // The divider sits outside the clickable Row, so it follows every card, the last one included,
    // and is not part of the tap area.
    HorizontalDivider(Modifier.padding(horizontal = 20.dp), color = Outline, thickness = .5.dp)
}

@Composable
private fun ExplorePage(model: ReaderViewModel) { LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { item { Eyebrow("ESPLORA"); Text("Sezioni", fontSize = 32.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(8.dp)) }; items(model.categories, key = { it.id }) { CategoryCard(it, 0) { model.openCategory(it) } } } }

@Composable
fun CategoryCard(category: Category, depth: Int, onSelect: (Category) -> Unit) {
    Column {
        // The indent grows by 15 dp per level: a grandchild at depth 2 starts 30 dp in.
        Surface({ onSelect(category) }, Modifier.fillMaxWidth().padding(start = (depth * 15).dp), shape = RoundedCornerShape(14.dp), color = Surface, border = BorderStroke(1.dp, Outline)) { Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text(category.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); Text("→", color = Accent) } }
        // Children are drawn inside the parent's Column with the same onSelect, so a tap at any
        // depth reaches the handler passed in by ExplorePage.
        category.children.forEach { Spacer(Modifier.height(8.dp)); CategoryCard(it, depth + 1) { onSelect(it) } }
    }
}

@Composable
private fun SavedPage(model: ReaderViewModel) {
    LazyColumn {
        item { Eyebrow("NELLA TUA RADIO"); Text("La lista", fontSize = 34.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp)) }
        // The empty note is an extra item; the items call below then adds nothing because the list
        // is empty.
        if (model.savedArticles.isEmpty()) item { Text("Non hai ancora letture che ti aprano una stazione. Salva i post che vuoi ritrovare poi.", Modifier.padding(20.dp), color = TextMuted) }
        items(model.savedArticles, key = { it.id }) { article -> ArticleCard(article) { model.open(article) } }
    }
}

@Composable
private fun SearchPage(model: ReaderViewModel) {
    Column {
        Column(Modifier.padding(20.dp)) {
            Eyebrow("TROVA LA TUA PROSSIMA LETTURA")
            Spacer(Modifier.height(10.dp))
            Text("Cerca", fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(model.query, { model.query = it }, Modifier.fillMaxWidth(), placeholder = { Text("Android, Intelligenza Artificiale, TV…") }, singleLine = true, shape = RoundedCornerShape(14.dp), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { model.search() }))
            Spacer(Modifier.height(8.dp))
            Button({ model.search() }, colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Night)) { Text("Cerca") }
        }
        LazyColumn { 
            // When the query is blank the hint appears instead of the no-results text. Whatever
            // model.articles holds is still listed below either message.
            if (model.query.isBlank()) {
                item { Text("Scrivi una parola chiave per cercare negli articoli del sito.", Modifier.padding(20.dp), color = TextMuted) }
            } else if (!model.loading && model.articles.isEmpty() && model.error == null) {
                item { Text("Nessun risultato trovato.", Modifier.padding(20.dp), color = TextMuted) }
            }
            items(model.articles, key = { it.id }) { ArticleCard(it) { model.open(it) } } 
        }
    }
}

@Composable
private fun DetailPage(model: ReaderViewModel) {
    // Without a selected article the page is blank. The context is needed by toggleSave.
    val article = model.selectedArticle ?: return; val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        // The star label reflects whether the article id is in savedIds, so it updates as soon as
        // toggleSave changes that set.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { TextButton({ model.back() }) { Text("← Indietro") }; Spacer(Modifier.weight(1f)); OutlinedButton({ model.toggleSave(context, article) }, border = BorderStroke(1.dp, Accent)) { Text(if (model.savedIds.contains(article.id)) "★ Salvato" else "☆ Salva", color = Accent) } }
        // Until detail is loaded, only the button row is shown.
        model.detail?.let { detail ->
            val body = remember(article.id, article.image, detail) { fun escape(s: String) = TextUtils.htmlEncode(s)
                // The cover is added only for https URLs; any other image value yields an empty
                // string, and the page has no cover.
                val cover = article.image?.takeIf { it.startsWith("https://") }?.let { "<img class='cover' src='${escape(it)}' alt='Copertina articolo'>" }.orEmpty()
                "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n                <style>\n                *{box-sizing:border-box}html,body{margin:0;padding:0;background:#0b101b;color:#c1cede}\n                body{font:17px/1.8 sans-serif;padding:12px 20px 32px;overflow-wrap:break-word}\n                h1{font-size:27px;line-height:1.2;color:#f3f7ff;margin:8px 0 16px}\n                h2,h3{color:#f3f7ff;line-height:1.3}a{color:#60b9ff}\n                img,video,iframe{max-width:100%;height:auto}\n                img.cover{display:block;width:100%;max-height:260px;object-fit:cover;border-radius:18px;margin:0 0 12px}\n                .meta{color:#9aacbf;font-size:12px;margin-bottom:20px}\n                pre{white-space:pre-wrap;overflow-wrap:anywhere}table{display:block;overflow-x:auto;max-width:100%}\n                </style></head><body><h1>${escape(detail.title)}</h1>$cover\n                <div class=\"meta\">${escape(detail.author)} · ${escape(detail.date.take(10))}</div>\n                ${detail.html}</body></html>" }
            // key(article.id) gives each article a fresh WebView, so scroll position and page
            // state never carry over from the previous article.
            key(article.id) {
                // The tag stores the last loaded body, so the page reloads only when the HTML
                // string changes and not on every recomposition. The base URL resolves relative
                // links and images against the site.
                AndroidView({ c -> WebView(c).apply { settings.javaScriptEnabled = false; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.domStorageEnabled = false } }, Modifier.fillMaxSize(), update = { w -> if (w.tag != body) { w.tag = body; w.loadDataWithBaseURL("https://www.examplepress.example/", body, "text/html", "UTF-8", null) } })
            }
        }
    }
}

@Composable
fun Eyebrow(text: String) = Text(text.uppercase(), color = Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
/**
 * floorMod keeps the index in 0..5 even for negative ids: id 7 gives index 1 and id -1 gives index
 * 5.
 */
fun categoryTint(id: Int) = listOf(Accent, Color(0xFFB9A0FF), Color(0xFFFFB56B), Color(0xFF55D9B3), Color(0xFFFF7F9A), Color(0xFF83D6E8))[Math.floorMod(id, 6)]
