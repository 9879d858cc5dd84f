package app.lilac.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The conversations list (home). Filter chips narrow the rows to all, people or official ones;
 * long-press on a person's row asks to rename it. Shows a designed empty state when there are
 * no conversations.
 */
@Composable
fun ConversationListScreen(
    rows: List<ConversationRow>,
    onOpen: (String) -> Unit,
    onInvite: () -> Unit,
    onRename: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Chats", color = LilacTokens.ink, fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        if (rows.isEmpty()) {
            EmptyChats(onInvite = onInvite)
            return@Column
        }
        var filter by remember { mutableStateOf(RowFilter.All) }
        FilterChips(rows, filter) { filter = it }

        val shown = rows.filter {
            when (filter) {
                RowFilter.All -> true
                RowFilter.People -> !it.official
                RowFilter.Official -> it.official
            }
        }
        if (shown.isEmpty()) {
            Text("Nothing here yet.", color = LilacTokens.faint, style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(28.dp))
            return@Column
        }
        // Group by Verified / People only on the unfiltered view.
        val grouped = filter == RowFilter.All && shown.any { it.official }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            if (grouped) {
                val verified = shown.filter { it.official }
                val people = shown.filter { !it.official }
                item(key = "h-verified") { GroupHeader("Verified", "Charter-anchored") }
                items(verified, key = { it.id }) { ConversationRowItem(it, onOpen, onRename) }
                if (people.isNotEmpty()) {
                    item(key = "h-people") { GroupHeader("People", null) }
                    items(people, key = { it.id }) { ConversationRowItem(it, onOpen, onRename) }
                }
            } else {
                items(shown, key = { it.id }) { ConversationRowItem(it, onOpen, onRename) }
            }
        }
    }
}

@Composable
private fun FilterChips(list: List<ConversationRow>, filter: RowFilter, onSelect: (RowFilter) -> Unit) {
    val counts = mapOf(
        RowFilter.All to list.size,
        RowFilter.People to list.count { !it.official },
        RowFilter.Official to list.count { it.official },
    )
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (f in RowFilter.entries) {
            val active = f == filter
            Row(
                Modifier.background(if (active) LilacTokens.brand else LilacTokens.surface, RoundedCornerShape(999.dp))
                    .clickable { onSelect(f) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(f.name, color = if (active) Color.White else LilacTokens.muted,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.size(5.dp))
                Text("${counts[f] ?: 0}", color = if (active) Color.White else LilacTokens.faint,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun GroupHeader(label: String, hint: String?) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = LilacTokens.muted, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium)
        if (hint != null) {
            Spacer(Modifier.size(8.dp))
            Text(hint, color = LilacTokens.faint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun ConversationRowItem(row: ConversationRow, onOpen: (String) -> Unit, onRename: (String) -> Unit) {
    // Only non-official rows can be renamed; long-press asks for the new name.
    val canRename = !row.official
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onClick = { onOpen(row.id) }, onLongClick = if (canRename) ({ onRename(row.id) }) else null)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (row.official) {
            OfficialAvatar(
                label = row.title,
                color = row.avatarColor ?: avatarColorFor(row.avatarSeed),
                official = row.kind == OfficialKind.Org,
                verified = row.verified,
            )
        } else {
            Avatar(label = row.title, color = avatarColorFor(row.avatarSeed))
        }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(row.title, color = LilacTokens.ink, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                if (row.official && row.kind != null) {
                    Spacer(Modifier.size(6.dp))
                    OfficialTag(official = row.kind == OfficialKind.Org)
                }
                if (row.time.isNotBlank()) {
                    Spacer(Modifier.size(8.dp))
                    Text(row.time, color = LilacTokens.faint, style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(row.snippet, color = LilacTokens.muted, style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (row.unread > 0) {
            Spacer(Modifier.size(8.dp))
            Box(
                Modifier.size(20.dp).background(LilacTokens.brand, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(row.unread.toString(), color = Color.White, fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun EmptyChats(onInvite: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(64.dp).background(LilacTokens.brandSoft, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.ChatBubbleOutline, null, tint = LilacTokens.brand)
        }
        Spacer(Modifier.height(16.dp))
        Text("No conversations yet", color = LilacTokens.ink, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text("Invite a friend and your first chat shows up here.", color = LilacTokens.muted,
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onInvite, shape = MaterialTheme.shapes.large,
            modifier = Modifier.height(50.dp),
        ) {
            Icon(Icons.Rounded.Link, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(6.dp))
            Text("Invite contacts")
        }
    }
}
