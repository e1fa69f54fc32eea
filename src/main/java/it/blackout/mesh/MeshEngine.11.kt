package it.blackout.mesh

object MeshEngine {
  private val unchecked = KeyWait<Keys, Pending>()
  private val keyCache = HashMap<String, Keys>()

  @Volatile private var allKeys = false

  private lateinit var messages: ArrayList<Message>
  private lateinit var messageIds: HashSet<String>
  // mark -> the id shown for it.
  private lateinit var shownAs: HashMap<String, String>
  private lateinit var deliveries: Deliveries
  private lateinit var reactions: Reactions
  private lateinit var index: HashMap<String, StoreCap.Entry>
  private var indexBytes = 0L
  private var doorCount = 0
  private var doorBytes = 0L
  private lateinit var kept: HashMap<String, KeepLess.Held>
  private lateinit var gone: GoneList
  @Volatile private var compacting = false
  private lateinit var ids: Any
  private lateinit var receiptIds: RecentIds
  private lateinit var mine: HashSet<String>
  private lateinit var myReceipts: HashSet<String>
  private lateinit var handedOff: RecentIds
  @Volatile private var stopped = false
  private var sender: ((String, Packet) -> Unit)? = null
  private lateinit var deviceId: String
  private lateinit var name: String

  private fun apply(l: Loaded) {
    if (l.future.isNotEmpty()) {
      DebugTools.log("store: ${l.future.size} packets dated ahead of this phone's clock stay stored")
    }
    synchronized(ids) {
      mine.addAll(l.own)
      myReceipts.addAll(l.ownReceipts)
      l.receiptIds.forEach { receiptIds.add(it) }
    }
    val added = HashSet<String>()
    for (m in l.messages) {
      val mark = l.marks[m.id]
      val left = mark?.let { shownAs[it] }
      // Another copy is already shown under this mark.
      if (left != null && left != m.id) continue
      if (messageIds.add(m.id)) { messages.add(m); added.add(m.id) }
      if (mark != null) {
        shownAs[mark] = m.id
      }
    }
    // Sorting runs only when new messages were added, which keeps the list ordered by timestamp.
    if (added.isNotEmpty()) messages.sortBy { it.ts }
    for ((group, id) in l.sent) deliveries.sent(group, id)
    for ((group, r) in l.receipts) deliveries.add(group, r)
    for ((row, shown, id) in l.reacted) {
      // Only fills a missing entry, so a mark already mapped by the message loop keeps its shown
      // id.
      if (!shownAs.containsKey(id)) shownAs[id] = row
      if (shown != null) reactions.add(row, shown)
    }
    for (w in l.pending) {
      if (w.receipt != null || w.reaction != null) {
        unchecked.receipt(w.o.key, w.k, w.o.message.sender, w)
      } else {
        // A message without a row waits under its own id.
        val row = w.row ?: w.o.message.id
        unchecked.message(w.o.key, w.k, w.o.message.sender, row,
          row in added, w)
      }
    }
    index.putAll(l.index)
    kept.putAll(l.kept)
    // Kept entries without a time that were already handed off.
    for (k in l.kept.filter { it.value.at == -1L && synchronized(ids) { it.key in handedOff } }.keys) {
      handedOffNow(k)
    }
    // Totals are recomputed over the whole index, not just the loaded entries.
    indexBytes = index.values.sumOf { it.size }
    val d = index.values.filter { it.kind == StoreCap.Kind.DOOR }
    doorCount = d.size
    doorBytes = d.sumOf { it.size }
  }

  private fun compact() {
    // Nothing is compacted until every key is loaded, or after the engine has stopped.
    if (!allKeys || stopped) return
    val now = System.currentTimeMillis()
    val expired = HashMap<String, Pair<List<Keyring.Epoch>, List<Keyring.Epoch>>>()
    val list = synchronized(keyCache) { keyCache.values.toList() }
    for (k in list) {
      if (k.removed && !k.isPublic) k.encs.rotateIfDue(clock())
      val gone = k.ring.expire(now)
      if (gone.isNotEmpty()) {
        saveRing(k)
        // Only old doors that a remaining epoch came through are kept.
        k.oldDoors = k.oldDoors.filter { d -> k.ring.all().any { it.via == d.code } }
        expired[k.id] = gone to k.ring.all()
      }
    }
    // Stored copies tied to the expired epochs are dropped below.
    val stale = copiesOf(expired)
    val clockNow = clock()
    val timers = HashMap<String, Long>()
    for (k in groupsHeld()) {
      observeTimer(k, clockNow)
      // Groups whose watch gives no deletion time get no entry in the timer map.
      timers[k.id] = k.watch.deletes(clockNow) ?: continue
    }
    val faded = HashSet<String>()
    val size = synchronized(messages) {
      // One week is 7 × 86,400,000 = 604,800,000 ms.
      val cut = System.currentTimeMillis() - 7 * 86_400_000L
      val drop = LinkedHashSet<String>()
      // Unreadable packets and doors older than a week go.
      drop.addAll(index.values.filter {
        (it.kind == StoreCap.Kind.UNREADABLE || it.kind == StoreCap.Kind.DOOR) && it.ts < cut
      }.map { it.id })
      drop.addAll(stale)
      val listed = HashSet<String>()
      keepLessNow().let { drop.addAll(it); listed.addAll(it) }
      timerNow(timers, drop, clockNow).let { (gone, waiting) ->
        drop.addAll(gone); listed.addAll(gone); listed.addAll(waiting)
        faded.addAll(waiting)
      }
      forgetGone(this.gone.expire(now))
      val pub = index.values.filter { it.kind == StoreCap.Kind.PUBLIC }
      // Public packets are capped at 2000, and the cap is shared out across senders.
      if (pub.size > 2000) {
        val shown = messages.filter { it.public }.associateBy { it.id }
        val written = synchronized(ids) { pub.filter { it.id in myReceipts }.map { it.id }.toHashSet() }
        drop.addAll(StoreCap.everyone(pub.map {
          // Counted under the verified sender, or a shared bucket otherwise.
          val m = shown[it.id]
          StoreCap.Held(it.id, it.ts, m?.let { m -> if (m.verified) m.sender.removePrefix("web-") else "not verified" } ?: "introductions", if (m == null) it.id in written else m.sender == deviceId)
        }, 2000))
      }
      // Ids already being dropped are removed here, so the faded pass does not forget them as
      // well.
      faded.removeAll(drop)
      forgetStored(faded, false, listed)
      // Whatever is left is trimmed to the store's limits.
      val rest = index.values.filter { it.id !in drop }
      // Overflow is judged only on entries not already dropped, so those entries do not count
      // against the limits.
      drop.addAll(StoreCap.overflow(rest))
      forgetStored(drop, listed = listed)
      drop.size
    }
    compacting = false
    if (faded.isNotEmpty()) {
      DebugTools.log("timer: ${faded.size} message(s) gone, their packets still carried")
      notifyUi()
    }
    if (size > 0) { DebugTools.log("store: removed $size packets"); notifyUi() }
    scheduleDue()
  }

}
