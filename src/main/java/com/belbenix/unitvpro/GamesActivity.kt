package com.belbenix.unitvpro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retro games: the portal's systems in a sidebar and the chosen system's games in a grid, through
 * RetroGamesApiService on the retro_games base URL of the hub config. A game opens in
 * EmulatorJsActivity with its system's core, its ROM and its title.
 */
class GamesActivity : AppCompatActivity() {

    companion object {
        private const val FALLBACK_BASE = "https://games.portal.example/retrogamesv2/"
    }

    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var search: EditText
    private var api: RetroGamesApiService? = null
    private var gamesCall: Call<RetroGamesResponse>? = null
    private var systems: List<Pair<String, RetroSystem>> = emptyList()
    private var selectedSystem: String? = null
    private var games: List<RetroGame> = emptyList()
    private val systemAdapter = SystemAdapter()
    private val gameAdapter = GameAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_games)

        status = findViewById(R.id.tv_games_status)
        progress = findViewById(R.id.games_progress)
        search = findViewById(R.id.et_games_search)
        findViewById<RecyclerView>(R.id.rv_game_systems).apply {
            layoutManager = LinearLayoutManager(this@GamesActivity)
            adapter = systemAdapter
        }
        findViewById<RecyclerView>(R.id.rv_game_grid).apply {
            layoutManager = GridLayoutManager(this@GamesActivity, 4)
            adapter = gameAdapter
        }
        findViewById<View>(R.id.btn_games_search).setOnClickListener { loadGames() }

        loadBaseUrl()
    }

    private fun loadBaseUrl() {
        showStatus("Carregando jogos...", true)
        UnitVApp.instance.networkManager.hubApi.getConfig("app01").enqueue(object : Callback<HubConfigResponse> {
            override fun onResponse(call: Call<HubConfigResponse>, response: Response<HubConfigResponse>) {
                val retro = response.body()?.modules?.retroGames
                startApi(retro?.baseUrl ?: retro?.url ?: FALLBACK_BASE)
            }

            override fun onFailure(call: Call<HubConfigResponse>, t: Throwable) {
                startApi(FALLBACK_BASE)
            }
        })
    }

    private fun startApi(baseUrl: String) {
        val base = baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }
        api = Retrofit.Builder()
            .baseUrl(base)
            .client(UnitVApp.instance.networkManager.okHttpClient)
            .callbackExecutor(ContextCompat.getMainExecutor(this))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RetroGamesApiService::class.java)
        api?.getSystems()?.enqueue(object : Callback<RetroSystemsResponse> {
            override fun onResponse(call: Call<RetroSystemsResponse>, response: Response<RetroSystemsResponse>) {
                systems = response.body()?.systems?.toList().orEmpty()
                systemAdapter.notifyDataSetChanged()
                selectedSystem = systems.firstOrNull()?.first
                loadGames()
            }

            override fun onFailure(call: Call<RetroSystemsResponse>, t: Throwable) {
                showStatus("Não foi possível carregar os jogos.", false)
            }
        })
    }

    private fun loadGames() {
        val service = api ?: return
        showStatus("Carregando jogos...", true)
        val query = search.text.toString().trim().ifEmpty { null }
        gamesCall?.cancel()
        val call = service.getGames(selectedSystem, query)
        gamesCall = call
        call.enqueue(object : Callback<RetroGamesResponse> {
            override fun onResponse(call: Call<RetroGamesResponse>, response: Response<RetroGamesResponse>) {
                games = response.body()?.games.orEmpty()
                gameAdapter.notifyDataSetChanged()
                showStatus(if (games.isEmpty()) "Nenhum jogo encontrado." else "${games.size} jogos", false)
            }

            override fun onFailure(call: Call<RetroGamesResponse>, t: Throwable) {
                if (call.isCanceled) return
                showStatus("Não foi possível carregar os jogos.", false)
            }
        })
    }

    private fun showStatus(text: String, loading: Boolean) {
        status.text = text
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun openGame(game: RetroGame) {
        val rom = game.romUrl
        if (rom.isNullOrBlank()) return
        val core = systems.firstOrNull { it.first == game.system }?.second?.core ?: game.system
        startActivity(Intent(this, EmulatorJsActivity::class.java).apply {
            putExtra(EmulatorJsActivity.EXTRA_CORE, core)
            putExtra(EmulatorJsActivity.EXTRA_ROM_URL, rom)
            putExtra(EmulatorJsActivity.EXTRA_TITLE, game.title)
        })
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private inner class SystemAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_game_system, parent, false))

        override fun getItemCount() = systems.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val (key, system) = systems[position]
            holder.itemView.findViewById<TextView>(R.id.tv_system_name).text = system.name ?: key
            holder.itemView.isSelected = key == selectedSystem
            holder.itemView.setOnClickListener {
                selectedSystem = key
                notifyDataSetChanged()
                loadGames()
            }
        }
    }

    private inner class GameAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_retro_game, parent, false))

        override fun getItemCount() = games.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val game = games[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.tv_game_title).text = game.title
            view.findViewById<TextView>(R.id.tv_game_system).text =
                systems.firstOrNull { it.first == game.system }?.second?.name ?: game.system
            Glide.with(view).load(game.coverUrl).into(view.findViewById<ImageView>(R.id.iv_game_cover))
            view.setOnClickListener { openGame(game) }
        }
    }
}
