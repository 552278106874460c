package org.privelor.app.matside

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.MatchPeriod
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WrestlerPosition

class AndroidLocalVenueServer : AutoCloseable {
    private val engines = mutableMapOf<String, NfhsMatchEngine>()
    @Volatile private lateinit var body: JsonObject
    @Volatile private lateinit var authorityKeyPair: KeyPairMaterial

    // Moves an unstarted bout to directly after another bout in the mat's active queue.
    private fun pushBout(request: CborValue): CborValue {
        val mat = request.number("mat_number").toInt()
        val certificate = currentCertificate(mat) ?: throw IllegalStateException("Unassigned mat")
        // The certificate must name the requesting device's key, be a mat operator with scope bit
        // 2 set, and be bound to this mat, its "mat:N" stream and this tournament.
        require(
            certificate.subjectKeyId == request.text("device_key_id") &&
                certificate.subjectPubkey.contentEquals(request.bytes("device_public_key")) &&
                certificate.role == Role.MAT_OPERATOR &&
                certificate.allowedScopes and 2 != 0 &&
                certificate.assignedMatId == mat &&
                certificate.allowedStreamId == "mat:$mat" &&
                certificate.tournamentId == tournamentId
        ) { "Mat authority required" }
        val now = System.currentTimeMillis()
        // A certificate whose issue time is up to five minutes ahead of this device's clock is
        // still accepted.
        require(certificate.issuedAtMs <= now + 5 * 60_000) { "Mat certificate is not yet valid" }
        DelegatedCertificate.verify(certificate, authorityKeyPair.publicKey, now, false).getOrThrow()

        val selectedId = request.text("match_id")
        val afterId = request.text("after_match_id")
        require(selectedId != afterId) { "Select a different bout" }
        val allBouts = body.array("bouts").map { it.jsonObject }
        val ordered = scorekeeperQueue(
            mat,
            allBouts,
            body.array("athletes").map { it.jsonObject.string("athlete_id") }.toSet(),
        ).filter { it.long("lifecycle") in 2L..5L }
        val selectedIndex = ordered.indexOfFirst { it.string("match_id") == selectedId }
        val afterIndex = ordered.indexOfFirst { it.string("match_id") == afterId }
        require(selectedIndex >= 0 && afterIndex >= 0) { "Both bouts must be in the active mat queue" }
        val selected = ordered[selectedIndex]
        val engine = engines[selectedId]
        // With no engine for the bout, nothing has been scored, so it counts as untouched.
        val controlsClean = engine == null || engine.currentProjection().let { projection ->
            val state = projection.boutState
            !state.boutEnded &&
                projection.boutStatus != BoutLifecycleStatus.LOCALLY_CONFIRMED &&
                !projection.isMatchClockRunning && !projection.periodClockStarted && state.period == MatchPeriod.PERIOD_1 &&
                projection.matchRemainingMsAt(0) == engine.rules.period1DurationMs && state.redScore == 0 && state.greenScore == 0 &&
                state.redStalling == 0 && state.greenStalling == 0 && state.redCautions == 0 && state.greenCautions == 0 &&
                state.redTechPenalties == 0 && state.greenTechPenalties == 0 && state.redUnsportsmanlike == 0 && state.greenUnsportsmanlike == 0 &&
                state.redTeamPointDeductions == 0 && state.greenTeamPointDeductions == 0 && state.diskTossWinner == null &&
                state.redPosition == WrestlerPosition.NEUTRAL && state.greenPosition == WrestlerPosition.NEUTRAL &&
                projection.activeMedical == null && !projection.timers.any { it.kind != TimerKind.MATCH_PERIOD && it.running }
        }
        // A bout at lifecycle 4 passes only when its engine is untouched. In every case the row
        // must show no running clock, zero scores and no completion time.
        require(
            (selected.long("lifecycle") in 2L until 4L || (selected.long("lifecycle") == 4L && controlsClean)) &&
                !selected.bool("clock_running") && selected.long("red_score") == 0L && selected.long("green_score") == 0L &&
                selected.long("completed_at_ms") == 0L && controlsClean,
        ) {
            "Only unstarted bouts can be pushed"
        }

        val insertionIndex = afterIndex + 1
        // An index one past the target bout means the selected bout already sits there, so the
        // queue is left untouched. Equal ids were rejected above, so the two indices never
        // coincide.
        if (selectedIndex == insertionIndex) return provisionReply(request, certificate)
        val reordered = ordered.toMutableList()
        reordered.removeAt(selectedIndex)
        // The target's index is looked up again because removing an earlier bout shifts it down by
        // one. For example, moving A after C in [A,B,C,D] leaves [B,C,D], where C is at 1, and
        // inserting at 2 gives [B,C,A,D].
        val adjustedAfter = reordered.indexOfFirst { it.string("match_id") == afterId }
        reordered.add(adjustedAfter + 1, selected)
        // The first bout at lifecycle 2 or 3, or the moved bout even at 4, becomes the single
        // lifecycle-3 entry. Every other 2 or 3 becomes 2, and 5 stays as it is.
        val effectiveActive = reordered.indexOfFirst {
            it.long("lifecycle") in 2L until 4L || it.string("match_id") == selectedId
        }
        val replacements = reordered.mapIndexed { index, bout ->
            bout.string("match_id") to bout.updated(
                "mat_queue_order" to JsonPrimitive(index + 1),
                "mat_queue_revision" to JsonPrimitive(controlSequenceHead + 1),
                "lifecycle" to JsonPrimitive(
                    when {
                        bout.string("match_id") == selectedId -> if (index == effectiveActive) 3L else 2L
                        bout.long("lifecycle") in 2L until 4L -> if (index == effectiveActive) 3L else 2L
                        else -> bout.long("lifecycle")
                    },
                ),
                "assignment_revision" to JsonPrimitive(bout.long("assignment_revision")),
            )
        }.toMap()
        // Bouts outside the reordered set, including other mats, stay unchanged, and the array
        // keeps its original order.
        body = body.updated("bouts" to JsonArray(allBouts.map { replacements[it.string("match_id")] ?: it }))
        publish()
        return provisionReply(request, certificate)
    }

    @Synchronized
    internal fun renderJoinMatHtml(origin: String, requestedMat: Int?): String {
        ensureInteractiveTournamentReady()
        // A mat outside 1..20 is treated as no mat, which gives the generic join page.
        val targetMat = requestedMat?.takeIf { it in 1..20 }
        if (targetMat != null) {
            ensureMatHasReadyBout(targetMat)
        }
        val joinUri = createSignedJoinQrUri(origin, mat = targetMat)
        val webUrl = createWifiScorekeeperWebUrl(origin, targetMat)
        val directIntentLink = "intent://join?" + joinUri.substringAfter("privelor://join?", "") +
            "#Intent;scheme=privelor;package=org.privelor.app.matside;end"

        val title = targetMat?.let { "MAT $it · SCOREKEEPER" } ?: "JOIN TOURNAMENT · SCOREKEEPER"
        val subtitleSuffix = targetMat?.let { "Open Web Scorekeeper · Mat $it (iPhone / iPad / Laptop)" } ?: "Open Web Scorekeeper (iPhone / iPad / Laptop)"
        val mobileLabel = targetMat?.let { "Scorekeep Mat $it in Android App" } ?: "Open in Android App &amp; Pick Mat"
        val directLabel = targetMat?.let { "Open Direct App Link (Mat $it)" } ?: "Open Direct App Link"

        // Mats are sorted so the status line lists them in a fixed order.
        val occupiedMats = occupiedMatsInfo().map { it.long("mat_id").toInt() }.sorted()
        val occupiedText = if (occupiedMats.isEmpty()) {
            "All mats currently open"
        } else {
            "Active scorekeepers on: " + occupiedMats.joinToString(", ") { "Mat $it" }
        }
        // The tournament name is free text, so it is escaped before going into the page.
        val safeTournamentName = tournamentName
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

        return """
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1"/>
<title>PriveLor · ${title}</title>
<style>
  body { margin:0; font-family:system-ui,-apple-system,sans-serif; background:#0c121c; color:#f8fafc; display:flex; align-items:center; justify-content:center; min-height:100vh; padding:16px; box-sizing:border-box; }
  .card { max-width:440px; width:100%; background:#122030; border:2px solid #10b981; border-radius:16px; padding:22px; text-align:center; box-shadow:0 12px 32px rgba(0,0,0,0.45); }
  h1 { margin:0 0 6px; font-size:22px; color:#facc15; }
  p { margin:0 0 12px; font-size:14px; color:#cbd5e1; }
  .status { margin:0 0 16px; padding:8px 10px; border-radius:8px; background:#182b40; font-size:13px; color:#6ee7b7; }
  .btn { display:block; width:100%; box-sizing:border-box; padding:15px 14px; border-radius:12px; font-size:16px; font-weight:800; text-decoration:none; margin-bottom:10px; border:none; cursor:pointer; }
  .btn-primary { background:#10b981; color:#04130e; }
  .btn-web { background:#d97706; color:#080c14; }
  .btn-secondary { background:#1e3a5f; color:#f8fafc; font-size:15px; }
</style>
<script>
  window.addEventListener('DOMContentLoaded', function() {
    if (/Android/i.test(navigator.userAgent || '')) {
      setTimeout(function() { window.location.href = "${joinUri}"; }, 120);
    }
  });
</script>
</head>
<body>
  <div class="card">
    <h1>${title}</h1>
    <p>${safeTournamentName}</p>
    <div class="status">$occupiedText</div>
    <a class="btn btn-web" href="$webUrl">$subtitleSuffix</a>
    <a class="btn btn-primary" href="$directIntentLink">${mobileLabel}</a>
    <a class="btn btn-secondary" href="$joinUri">$directLabel</a>
    <a class="btn btn-secondary" href="/">View Live Scoreboard &amp; Brackets</a>
  </div>
</body>
</html>
""".trimIndent()
    }

}
