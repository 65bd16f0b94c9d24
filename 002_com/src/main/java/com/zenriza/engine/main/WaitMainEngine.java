/*
 * Limits how many engines run at once: add admits an engine into the running set if a slot is
 * free, or queues it in arrival order. addToRunning attaches a stop handler so a stopping engine
 * calls engineStop, which frees its slot and promotes waiting engines from the head of the queue.
 * isRunning first drops running engines whose isClear() is true and may admit the queried engine
 * directly. All methods share one lock on this object.
 */
package com.zenriza.engine.main;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WaitMainEngine
{
	List<MainEngineI>	wait		= new ArrayList<MainEngineI>();
	Set<MainEngineI>	running		= new HashSet<MainEngineI>();

	int					size		= 1;

	public WaitMainEngine(Integer nbMaxParallelSessions)
	{
		this.size=nbMaxParallelSessions;
	}

	public synchronized void add(MainEngineI engine)
	{
		// The limit is overwritten by each added engine, so the last engine passed to add sets the
		// cap for every later check.
		size = engine.getNbMaxParallelSessions();
		if (running.size() < size)
		{
			//On l'ajoute directement aux actifs
			addToRunning(engine);
		}
		else
		{
			//On attend qu'une place se libère
			wait.add(engine);
		}
	}

	private synchronized boolean addToRunning(MainEngineI engine)
	{
		// Removal happens before the isClear check, so a cleared engine leaves the queue without
		// being admitted; this is what lets the engineStop loop terminate.
		wait.remove(engine);
		if (!engine.isClear())
		{
			running.add(engine);
			engine.addHandler(new MainEngineI.EngineHandler()
			{

				@Override
				public void beforeStarting(MainEngineI mainEngine)
				{

				}

				@Override
				public void beforeStoping(MainEngineI mainEngine)
				{

					engineStop(mainEngine);

				}

			});
			return true;
		}
		return false;
	}

	public synchronized boolean isRunning(MainEngineI engine)
	{
		//On purge ceux qui ont stoppé sans notification
		for (Iterator<MainEngineI> it = running.iterator(); it.hasNext();)
		{
			MainEngineI candidate = it.next();
			if (candidate.isClear())
				it.remove();
		}

		if (running.contains(engine))
			return true;

		if (running.size() < size)
			return addToRunning(engine);
		return false;
	}

	public synchronized void engineStop(MainEngineI engine)
	{
		running.remove(engine);
		if (running.size() < size && wait.size() > 0)
		{
			boolean ok = false;
			// Tries the queue head until one engine is admitted or the queue is empty; only the
			// admitted engine gets stopWaiting.
			do
			{
				MainEngineI start = wait.get(0);
				ok = addToRunning(start);
				if (ok)
					start.stopWaiting();
			} while (!ok && wait.size() > 0);
		}
	}

	public synchronized void remove(MainEngineI mainEngineI)
	{
		wait.remove(mainEngineI);
		running.remove(mainEngineI);
	}

}
